package kd.hdtc.hrcc.business.common.utils.confItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;

public class ConfItemUtils {
    /**
     * The config item register: number is the entity number of a config item.
     */
    public static final String CONF_ITEM_ENTITY = "hrcc_confitem";

    /**
     * The rows of the register that pass the filter.
     */
    public static List<DynamicObject> queryConfItems(QFilter filter) {
        return CommonEntityServiceFactory.getEntityService(CONF_ITEM_ENTITY)
            .queryOriginalList("id,number,appid,keyfields,supportattach", new QFilter[]{filter});
    }

    /**
     * Every property of the entity, as a select list.
     */
    public static String getAllFields(MainEntityType entityType) {
        return entityType.getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * One FieldBo per property of the row; a multi-language map becomes a list of
     * FieldBo(language, text) in language order.
     */
    public static List<FieldBo> buildFieldBoList(MainEntityType entityType, DynamicObject row) {
        List<FieldBo> fieldBoList = new ArrayList<>(16);
        for (IDataEntityProperty property : entityType.getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof Map) {
                List<FieldBo> mulLangList = new ArrayList<>(4);
                new TreeMap<>((Map<?, ?>) value).forEach((lang, text) -> mulLangList.add(new FieldBo(lang.toString(), text)));
                value = mulLangList;
            }
            fieldBoList.add(new FieldBo(property.getName(), value));
        }
        return fieldBoList;
    }

    /**
     * The nested rows held in an entry field's value; rows that arrive as JSON are turned into
     * RowDataBean in place, so what is set in them stays in the field value.
     */
    @SuppressWarnings("unchecked")
    public static List<RowDataBean> getMicroRowDataBeanList(Object fieldValue) {
        if (fieldValue == null) {
            return new ArrayList<>();
        }
        List<Object> rowList = (List<Object>) fieldValue;
        for (int i = 0; i < rowList.size(); i++) {
            if (rowList.get(i) instanceof JSONObject) {
                rowList.set(i, ((JSONObject) rowList.get(i)).toJavaObject(RowDataBean.class));
            }
        }
        return (List<RowDataBean>) (List<?>) rowList;
    }

    /**
     * Reads a packet from the temp-file cache: every file in it goes into files by its path, a
     * packet zip at the top of a related entity's zip opened, and its <appid>-<entity>.json is
     * returned parsed.
     */
    public static MainEntityBo readDataPacket(String url, Map<String, byte[]> files) {
        try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            readZip(inputStream, files);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("packet.read.error", "packet not read: " + e.getMessage()));
        }
        String jsonName = files.keySet().stream().filter(name -> name.endsWith(".json") && !name.contains("/"))
            .findFirst().orElseThrow(() -> new KDBizException("no data file in packet: " + url));
        return JSON.parseObject(new String(files.get(jsonName), StandardCharsets.UTF_8), MainEntityBo.class);
    }

    private static void readZip(InputStream inputStream, Map<String, byte[]> files) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = zipInputStream.read(buffer); read > 0; read = zipInputStream.read(buffer)) {
                content.write(buffer, 0, read);
            }
            if (entry.getName().endsWith(".zip") && !entry.getName().contains("/")) {
                readZip(new ByteArrayInputStream(content.toByteArray()), files);
            } else {
                files.put(entry.getName(), content.toByteArray());
            }
        }
    }
}
