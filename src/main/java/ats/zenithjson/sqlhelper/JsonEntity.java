package ats.zenithjson.sqlhelper;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * JSON实体，实现Serializable接口
 */
public interface JsonEntity extends Serializable {

    /**
     * entity key, must non-null
     *
     * @return entity key
     */
    @JsonIgnore
    String getEntityKey();
}
