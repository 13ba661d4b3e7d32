/*
 * Pairs one ferry task with its list of file entities so both travel as one object.
 */
package com.synefen.ferry.dtos;

import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class FerryTaskInfoDto implements Serializable {
    private static final long serialVersionUID=1L;
    private FerryTaskEntity ferryTaskEntity;
    private List<FerryTaskFileEntity> ferryTaskFileEntityList;
}
