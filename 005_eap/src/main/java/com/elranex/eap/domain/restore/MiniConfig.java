/*
 * A MongoDB document that pairs an indexed lookup key with a JSON string. The only constructor
 * takes key and json, so id stays null until Spring Data assigns one on save.
 */
package com.elranex.eap.domain.restore;

import lombok.Getter;
import lombok.Setter;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
@Getter
@Setter
public class MiniConfig {

    @Id
    private String id;

    @Indexed
    private String key;

    private String json;

    public MiniConfig(String key, String json) {
        this.key = key;
        this.json = json;
    }

}
