/*
 * Checks the running web service over HTTP and calls GlobalExceptionHandler directly. The HTTP
 * tests send requests through a shared TestRestTemplate to a server that must already listen on a
 * fixed local port, then parse the JSON bodies with fastjson. One test also captures standard
 * output to match the request and response log lines. The last two tests build the handler
 * themselves and pass it mock requests and hand-made exceptions, so no server or routing is
 * involved.
 */
package com.synefen.ferry;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.exception.GlobalExceptionHandler;
import com.synefen.ferry.dtos.response.result.ErrorRespResult;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;

/**
 * The web answers: /config, the error results of GlobalExceptionHandler, /api/other/message and the
 * boundary notify route, each logged by AuthAspect with one request id.
 */
@ExtendWith(OutputCaptureExtension.class)
class WebTest extends FerryTestBase {

    /**
     * TestRestTemplate does not throw on 4xx or 5xx replies, so the error tests can read the
     * status and body of failed requests.
     */
    private final TestRestTemplate rest = new TestRestTemplate();
    private static final String URL = "http://127.0.0.1:18081";

    /**
     * Every POST is labelled as JSON, so the "not json" body is rejected while it is being read,
     * not for its media type.
     */
    private ResponseEntity<String> post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(URL + path, HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
    }

    @Test
    void configAnswersTheSchedulingSettings(CapturedOutput output) {
        ResponseEntity<String> response = rest.getForEntity(URL + "/config", String.class);
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        JSONObject json = JSONObject.parseObject(response.getBody());
        assertThat(json.getJSONObject("createFerryTask").getInteger("timeInterval")).isEqualTo(10);
        assertThat(json.getJSONObject("scanErrorInfo").getInteger("timeInterval")).isEqualTo(60);
        // the request and its result are logged under one request id
        Matcher matcher = Pattern.compile("请求id：([0-9a-f-]{36})，请求地址：/config，请求头部").matcher(output.getOut());
        // find must succeed before group(1) is read, or the Matcher throws IllegalStateException.
        assertThat(matcher.find()).isTrue();
        // Reusing the captured 36-character id shows that the response log line shares the
        // request's id.
        assertThat(output.getOut()).contains("请求id：" + matcher.group(1) + "，请求地址：/config，返回参数：{\"createFerryTask\"");
    }

    @Test
    void errorsAnswerErrorResults() {
        // POST to the GET-only /config route must answer HTTP 503 with body code 602.
        ResponseEntity<String> wrongMethod = post("/config", "{}");
        assertThat(wrongMethod.getStatusCodeValue()).isEqualTo(503);
        assertThat(JSONObject.parseObject(wrongMethod.getBody()).getInteger("code")).isEqualTo(602);

        ResponseEntity<String> unknown = rest.getForEntity(URL + "/no/such/path", String.class);
        assertThat(unknown.getStatusCodeValue()).isEqualTo(404);
        JSONObject notFound = JSONObject.parseObject(unknown.getBody());
        assertThat(notFound.getInteger("code")).isEqualTo(601);
        // The debug field carries the unmatched path as a JSON string.
        assertThat(notFound.getString("debug")).isEqualTo("{\"path\":\"/no/such/path\"}");

        ResponseEntity<String> notJson = post("/api/other/message", "not json");
        assertThat(notJson.getStatusCodeValue()).isEqualTo(503);
        assertThat(JSONObject.parseObject(notJson.getBody()).getInteger("code")).isEqualTo(603);
    }

    @Test
    void otherMessageAndBoundaryNotifyAnswerZero() {
        // Both routes are expected to reply status_code "0", even for minimal bodies and a notify
        // body whose own status_code is "1".
        assertThat(JSONObject.parseObject(post("/api/other/message", "{\"requestId\":\"r1\"}").getBody())
                .getString("status_code")).isEqualTo("0");
        assertThat(JSONObject.parseObject(post("/api/boundary/callback/notify", "{\"status_code\":\"1\",\"task_id\":\"t\"}").getBody())
                .getString("status_code")).isEqualTo("0");
    }

    @Test
    void fieldErrorsAreNumberedAndEndWithFullStops() {
        GlobalExceptionHandler handler = new GlobalExceptionHandler();
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/x");
        BeanPropertyBindingResult result = new BeanPropertyBindingResult(new Object(), "dto");
        // Three errors trace the message rules: "不能为空" gains a full stop, "Failed to convert
        // value" becomes "参数类型错误", and "太长了。" keeps its single stop. The entries are numbered 1 to
        // 3.
        result.addError(new FieldError("dto", "a", "不能为空"));
        result.addError(new FieldError("dto", "b", "Failed to convert value"));
        result.addError(new FieldError("dto", "c", "太长了。"));
        ErrorRespResult many = handler.bindException(request, new BindException(result));
        assertThat(many.getCode()).isEqualTo(603);
        assertThat(many.getMsg()).isEqualTo("参数校验失败:1:不能为空。2:参数类型错误。3:太长了。");

        // With one error there is no number prefix, only the text and its full stop.
        BeanPropertyBindingResult single = new BeanPropertyBindingResult(new Object(), "dto");
        single.addError(new FieldError("dto", "a", "不能为空"));
        assertThat(handler.bindException(request, new BindException(single)).getMsg()).isEqualTo("参数校验失败:不能为空。");
    }

    @Test
    void javaSqlExceptionsAreMappedByClassName() {
        GlobalExceptionHandler handler = new GlobalExceptionHandler();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        // SQLException must map to code 701, while a plain Exception falls through to code -1 and
        // "未知错误".
        ErrorRespResult sql = handler.exception(request, new SQLException("boom"));
        assertThat(sql.getCode()).isEqualTo(701);
        assertThat(sql.getMsg()).isEqualTo("数据库操作异常");
        ErrorRespResult other = handler.exception(request, new Exception("boom"));
        assertThat(other.getCode()).isEqualTo(-1);
        assertThat(other.getMsg()).isEqualTo("未知错误");
    }
}
