/*
 * Carries a ferried file's id, type and push flag on top of FerryDto, and rebuilds the file's
 * Base64 content from numbered parameter chunks.
 */
package com.synefen.ferry.dtos;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 摆渡文件（任务文件、明细文件）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FerryFileDto extends FerryDto {
    private static final long serialVersionUID = 1L;

    private String fileId;//排渡文件id
    private Integer fileType;//文件类型
    private Integer isPushZw;//是否推送到政务网

    /**
     * 非普通文件的内容按顺序分片放在 paramContent_0..n-1，片数在 paramContentSize，拼接后放入 img_base64
     */
    public void putFileContent(String data) {
        JSONObject json = JSONObject.parseObject(data);
        Integer size = json.getInteger("paramContentSize");
        StringBuilder content = new StringBuilder();
        // With paramContentSize 3, paramContent_0, paramContent_1 and paramContent_2 are joined in
        // that order. A missing paramContentSize gives an empty string, and a missing chunk key
        // appends the text "null".
        for (int i = 0; size != null && i < size; i++) {
            content.append(json.getString("paramContent_" + i));
        }
        setImg_base64(content.toString());
    }
}
