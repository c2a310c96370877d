// Stand-in for the platform's metadata reader: the design of a form, built from its form file
// (src/main/resources/forms/<formKey>.json) in file order: the root, each header field, each tab page of "tabs"
// ({pageKey: caption}), each toolbar item of "items" (caption from "captions": {itemKey: caption}, else the key),
// then each entry followed by its fields and its sub-entries. Null when the form has no file.
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {
    private static final Map<String, FormMetadata> CACHE = new HashMap<>();

    public static synchronized FormMetadata readFormMeta(String formKey) {
        if (formKey == null) {
            return null;
        }
        if (!CACHE.containsKey(formKey)) {
            JSONObject json;
            try (InputStream in = MetadataDao.class.getResourceAsStream("/forms/" + formKey + ".json")) {
                json = in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(formKey, json == null ? null : build(formKey, json));
        }
        return CACHE.get(formKey);
    }

    private static FormMetadata build(String formKey, JSONObject json) {
        FormMetadata meta = new FormMetadata();
        meta.setKey(formKey);
        meta.setName(json.getString("name"));
        meta.getItems().add(ap(new BillFormAp(), formKey, json.getString("name"), null));
        fields(meta, json.getJSONObject("fields"), formKey);
        JSONObject tabs = json.getJSONObject("tabs");
        if (tabs != null) {
            for (String key : tabs.keySet()) {
                meta.getItems().add(ap(new TabPageAp(), key, tabs.getString(key), formKey));
            }
        }
        JSONObject items = json.getJSONObject("items");
        JSONObject captions = json.getJSONObject("captions") == null ? new JSONObject() : json.getJSONObject("captions");
        if (items != null) {
            for (String key : items.keySet()) {
                meta.getItems().add(ap(new BarItemAp(), key, captions.getString(key), formKey));
            }
        }
        entries(meta, json.getJSONObject("entries"), formKey);
        return meta;
    }

    private static void entries(FormMetadata meta, JSONObject entries, String parent) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            meta.getItems().add(ap(new EntryAp(), key, entry.getString("name"), parent));
            fields(meta, entry.getJSONObject("fields"), key);
            entries(meta, entry.getJSONObject("entries"), key);
        }
    }

    private static void fields(FormMetadata meta, JSONObject fields, String parent) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String type = def instanceof String ? (String) def : f.getString("type");
            // Only decimal fields get their own class in this stub; every other type becomes a
            // plain Field, unlike the platform's metadata, which has a separate field class for
            // each kind of field.
            Field<?> field = "decimal".equals(type) ? new DecimalField() : new Field<>();
            FieldAp ap = ap(new FieldAp(), key, f.getString("name"), parent);
            field.setKey(key);
            field.setName(ap.getName());
            ap.setField(field);
            meta.getItems().add(ap);
        }
    }

    private static <T extends ControlAp<?>> T ap(T ap, String key, String name, String parent) {
        ap.setId(key);
        ap.setKey(key);
        ap.setName(new LocaleString(name == null ? key : name));
        ap.setParentId(parent);
        return ap;
    }
}
