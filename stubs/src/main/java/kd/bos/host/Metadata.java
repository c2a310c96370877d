// Stand-in platform: reads the form metadata files (src/main/resources/forms/<formKey>.json) and builds
// the entity types from them. An entity without a file is base data with untyped properties.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The form metadata file of a form key, or null when the form has none. */
    public static synchronized JSONObject form(String formKey) {
        if (!FORMS.containsKey(formKey)) {
            JSONObject json = null;
            try (InputStream in = Metadata.class.getResourceAsStream("/forms/" + formKey + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            FORMS.put(formKey, json);
        }
        return FORMS.get(formKey);
    }

    /** The entity key a form works on. */
    public static String entityOf(String formKey) {
        JSONObject form = form(formKey);
        return form == null ? formKey : form.getString("entity") == null ? formKey : form.getString("entity");
    }

    public static synchronized MainEntityType entityType(String entityKey) {
        return TYPES.computeIfAbsent(entityKey, key -> {
            JSONObject form = form(key);
            MainEntityType type;
            if (form == null) {
                type = new BasedataEntityType(key);
            } else {
                type = "basedata".equals(form.getString("kind")) ? new BasedataEntityType(key) : new BillEntityType(key);
                type.setDisplayName(form.getString("name"));
            }
            fill(type, form);
            return type;
        });
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json == null ? null : json.getJSONObject("fields");
        if (fields == null || !fields.containsKey("id")) {
            // the primary key is a long unless the form declares it (a text key, as schedule plans have)
            type.addProperty(new DynamicProperty("id", "long", null, "id"));
        }
        if (json == null) {
            return;
        }
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object def = fields.get(name);
                JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                String t = def instanceof String ? (String) def : f.getString("type");
                if ("mulbasedata".equals(t)) {
                    EntryType rowType = new EntryType(name);
                    rowType.addProperty(new DynamicProperty("pkid", "long", null, "pkid"));
                    rowType.addProperty(new DynamicProperty("fbasedataid", null, f.getString("ref"), f.getString("name")));
                    type.addProperty(new MulBasedataProp(name, rowType, f.getString("ref"), f.getString("name")));
                    continue;
                }
                type.addProperty(new DynamicProperty(name, t, f.getString("ref"), f.getString("name")));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                EntryType rowType = new EntryType(name);
                rowType.addProperty(new DynamicProperty("seq", "integer", null, "seq"));
                fill(rowType, e);
                type.addProperty(new EntryProp(name, rowType, e.getString("name")));
            }
        }
    }
}
