/*
 * Imports integration schemes from a zip archive on the classpath into the integration platform.
 * Each non-directory zip entry is read as UTF-8 JSON and posted to the platform's script/import
 * endpoint, one entry at a time. Each entry's number is recorded once its import succeeds. The
 * first failure stops the run with an exception, and entries already posted stay imported.
 */
package kd.scm.pur.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.ApiConfigUtil;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * 集成方案导入：解开随程序发布的方案包，把其中每个方案（JSON：number, name, script）导入集成平台（script/import），
 * 平台地址取对接配置 pbd_apiconfig（type = ISC, enable, url）。
 */
public class PurIscSchemaImportUtils {

    /** 导入资源里的方案包，返回导入的方案编码 */
    public List<String> decompressionFileAndImport(String resourcePath) {
        // The platform configuration is checked before the archive is opened, so a missing
        // configuration fails without reading anything.
        DynamicObject config = ApiConfigUtil.getConfig("ISC");
        if (config == null) {
            throw new KDBizException("未配置集成平台的地址。");
        }
        List<String> imported = new ArrayList<>();
        // The leading "/" makes resourcePath absolute on the classpath rather than relative to
        // this class's package.
        try (InputStream in = PurIscSchemaImportUtils.class.getResourceAsStream("/" + resourcePath)) {
            if (in == null) {
                throw new KDBizException("找不到集成方案包：" + resourcePath);
            }
            // The UTF-8 charset applies to the entry names inside the archive.
            ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Directory entries have no scheme content and are skipped.
                if (entry.isDirectory()) {
                    continue;
                }
                // readAllBytes reads only up to the end of the current entry, so each entry yields
                // exactly one scheme.
                String scheme = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject answer = JSON.parseObject(HttpClientUtils.post(config.getString("url") + "/script/import", new HashMap<>(), scheme));
                // An answer whose success flag is missing or false ends the loop, and the
                // platform's message is thrown as the error.
                if (!answer.getBooleanValue("success")) {
                    throw new KDBizException(answer.getString("message"));
                }
                // The number is taken from the scheme JSON itself, not from the platform's answer.
                imported.add(JSON.parseObject(scheme).getString("number"));
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers do not have to declare it.
            throw new UncheckedIOException(e);
        }
        return imported;
    }
}
