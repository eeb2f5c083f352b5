/*
 * Wraps a raw attribute map and reads user fields from it, with each standard field falling back
 * to an alternative key when the first is absent.
 */
package com.lanlafen.authn;

import static com.markit.n6platform.util.basic.Conditions.nvl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserInfo {

    private final Map<String, Object> info;
    
    public UserInfo(Map<String, Object> info) {
        this.info = info;
    }

    public String getUID() {
        // Values are stringified, so a numeric id of 42 comes back as "42".
        return nvl(asString("uid"), asString("id"));
    }
    
    public String getFirstName() {
        return nvl(asString("firstName"), asString("givenName"));
    }

    public String getLastName() {
        return nvl(asString("lastName"), asString("surname"));
    }
    
    public String getEmail() {
        return nvl(asString("email"), asString("mail"));
    }

    public List<String> getApps() {
        return asList("apps");
    }
    
    public List<String> getGroups() {
        return asList("groups");
    }
    
    public Object getCustomAttribute(String attributeName) {
        return info.get(attributeName);
    }

    private String asString(String key) {
        var value = info.get(key);
        return value != null
                ? value.toString()
                : null;
    }

    /**
     * Returns an empty list when the key is absent; a present value is returned as the map's own
     * object, cast without checking its element types.
     */
    private List<String> asList(String key) {
        var value = info.get(key);
        return value != null
                ? (List<String>) value
                : Collections.emptyList();
    }
}
