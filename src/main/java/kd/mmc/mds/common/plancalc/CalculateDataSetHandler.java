package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.util.DateUtil;

/**
 * The calculation of a plan bill's target version data, one computation for the whole bill ({@link #calculate}) and
 * for the batch tasks: the source rows are read by the kind of source ({@link #sourceRows}, {@link #versionRows},
 * {@link #setoffRows}), split by quota on demand ({@link #splitByQuota}), and {@link #write} keeps those up to the outlook date, sums them and writes them as the detail rows (entryentity,
 * table t_mds_fcdatadtlent) of the target version's mds_data.
 * <p>
 * A row is a map from detail field to value: material (id), datenode and qty. {@link #splitByQuota} gives rows with
 * one more field, the allocating organisation, and write sums and writes that field as well.
 */
public class CalculateDataSetHandler {

    public static final String MATERIAL = "material";
    public static final String DATE_NODE = "datenode";
    public static final String QTY = "qty";
    public static final String ORG = "allocateorg";
    public static final String DETAIL_ENTRY = "entryentity";

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** The field that holds the source of each kind of bill. */
    private static final Map<String, String> SOURCE_FIELDS = Map.of("mds_forecastcalplan", "forecast", "mds_rplancal", "sourcename");

    private static final DBRoute PUR = new DBRoute("pur");

    /**
     * Calculates the bill's target version (predversion) from its source (sourcetype and the source field), whose
     * mds_data must exist. Change way "0" replaces all the target rows; any other replaces the target rows of the
     * same material and date node and keeps the rest. isQuota splits the rows by the quotas of their materials.
     */
    public static void calculate(Object billPk, String billEntity, String changeWay, boolean isQuota) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, billEntity);
        DynamicObject target = BusinessDataServiceHelper.loadSingle("mds_data",
                new QFilter[] {new QFilter("fcvrnnum", "=", bill.getDynamicObject("predversion").getPkValue())});
        DynamicObject source = bill.getDynamicObject(SOURCE_FIELDS.get(billEntity));
        String sourceType = bill.getString("sourcetype");
        List<Map<String, Object>> rows;
        if ("mds_setoffsetting".equals(sourceType)) {
            DynamicObject setoffVersion = bill.getDynamicObject("setoffverid");
            rows = setoffRows(source.getPkValue(), setoffVersion == null ? null : setoffVersion.getPkValue());
        } else {
            rows = sourceRows(sourceType, source);
        }
        if (isQuota) {
            Set<Object> materials = new HashSet<>();
            rows.forEach(row -> materials.add(row.get(MATERIAL)));
            rows = splitByQuota(rows, quotas(materials)::get);
        }
        write(target.getPkValue(), rows, null, outlookDate(bill), "0".equals(changeWay));
    }

    /**
     * The unoffset forecast rows of a setoff scheme (mds_fnreport: offset quantity 0, forecast quantity not 0), of the
     * setoff version when one is given, each on its forecast date.
     */
    public static List<Map<String, Object>> setoffRows(Object setoffSchemePk, Object setoffVersionPk) {
        String sql = "select fmaterialid, ffordate, fforecastqty from t_mds_fnreport where fsetid = ? and fsetoffqty = 0 and fforecastqty <> 0";
        Object[] params = {setoffSchemePk};
        if (setoffVersionPk != null) {
            sql += " and fsetoffverid = ?";
            params = new Object[] {setoffSchemePk, setoffVersionPk};
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (DataSet unoffset = DB.queryDataSet("setoffRows", PUR, sql, params)) {
            for (Row report : unoffset) {
                rows.add(row(report.getLong("fmaterialid"), report.getDate("ffordate"), report.getBigDecimal("fforecastqty")));
            }
        }
        return rows;
    }

    /**
     * The quotas in force (audited, enabled) of the materials, by material id: the quotas on the material and, of
     * quota type bd_productsummary, those on its offering (offeringcode). Each is {QUOTATYPE, EFFECTDATE, LOSEDATE (ms),
     * QUOTAMOD (a fraction), ALLOCATEORG}, as the plan calculation task caches them.
     */
    private static Map<String, JSONArray> quotas(Collection<?> materialIds) {
        QFilter[] inForce = {new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"))};
        DynamicObjectCollection quotaRows = QueryServiceHelper.query("mds_quotadata", "quotatype, material.id as material, effectdate, "
                + "losedate, entryentity.quotamod as quotamod, entryentity.allocateorg as allocateorg", inForce);
        Map<String, JSONArray> quotas = new HashMap<>();
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id, offeringcode", new QFilter[] {new QFilter("id", "in", materialIds)})) {
            for (DynamicObject quotaRow : quotaRows) {
                String on = material.getString("bd_productsummary".equals(quotaRow.getString("quotatype")) ? "offeringcode" : "id");
                if (on != null && on.equals(quotaRow.getString("material"))) {
                    JSONObject quota = new JSONObject();
                    quota.put("QUOTATYPE", quotaRow.getString("quotatype"));
                    quota.put("EFFECTDATE", quotaRow.getDate("effectdate").getTime());
                    quota.put("LOSEDATE", quotaRow.getDate("losedate").getTime());
                    quota.put("QUOTAMOD", quotaRow.getBigDecimal("quotamod").divide(HUNDRED));
                    quota.put("ALLOCATEORG", quotaRow.getLong("allocateorg"));
                    quotas.computeIfAbsent(material.getString("id"), id -> new JSONArray()).add(quota);
                }
            }
        }
        return quotas;
    }

    /**
     * Splits each row among the quotas of its material (by material id) in force on its date node: each quota's
     * allocating organisation (ORG) takes its share of the quantity. Where a quota of QUOTATYPE bd_material is in
     * force, only those split it; else the others (the product summary's). A row without such quotas stays whole.
     */
    public static List<Map<String, Object>> splitByQuota(List<Map<String, Object>> rows, Function<String, JSONArray> quotasOfMaterial) {
        List<Map<String, Object>> split = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Date dateNode = (Date) row.get(DATE_NODE);
            JSONArray quotas = quotasOfMaterial.apply(String.valueOf(row.get(MATERIAL)));
            List<JSONObject> inForce = new ArrayList<>();
            for (int i = 0; dateNode != null && quotas != null && i < quotas.size(); i++) {
                JSONObject quota = quotas.getJSONObject(i);
                if (quota.getLongValue("EFFECTDATE") <= dateNode.getTime() && dateNode.getTime() <= quota.getLongValue("LOSEDATE")) {
                    inForce.add(quota);
                }
            }
            boolean byMaterial = inForce.stream().anyMatch(quota -> "bd_material".equals(quota.getString("QUOTATYPE")));
            List<Map<String, Object>> parts = new ArrayList<>();
            for (JSONObject quota : inForce) {
                if (byMaterial == "bd_material".equals(quota.getString("QUOTATYPE"))) {
                    Map<String, Object> part = new LinkedHashMap<>(row);
                    part.put(QTY, ((BigDecimal) row.get(QTY)).multiply(quota.getBigDecimal("QUOTAMOD")));
                    part.put(ORG, quota.getLong("ALLOCATEORG"));
                    parts.add(part);
                }
            }
            split.addAll(parts.isEmpty() ? List.of(row) : parts);
        }
        return split;
    }

    /**
     * The rows of a source: a delivery query scheme's query, or the data of a version (mds_vrds), or of each version
     * of an integration rule (mds_corl) times the version's share (its propt percent).
     */
    public static List<Map<String, Object>> sourceRows(String sourceType, DynamicObject source) {
        if ("mds_deliveryqueryset".equals(sourceType)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (DataSet delivered = DeliveryQueryManger.create(source.getPkValue()).queryDeliverySet()) {
                for (Row delivery : delivered) {
                    rows.add(row(delivery.getLong("materiel"), delivery.getDate("date"), delivery.getBigDecimal("qty")));
                }
            }
            return rows;
        }
        Map<Long, BigDecimal> shares = new HashMap<>();
        if ("mds_corl".equals(sourceType)) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "mds_corl");
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                shares.put(entry.getLong("srcvrnnum"), entry.getBigDecimal("propt").divide(HUNDRED, 10, RoundingMode.HALF_UP));
            }
        } else {
            shares.put((Long) source.getPkValue(), BigDecimal.ONE);
        }
        List<Object> dataPks = new ArrayList<>();
        QFilter ofVersions = new QFilter("fcvrnnum", "in", shares.keySet());
        for (DynamicObject data : BusinessDataServiceHelper.load("mds_data", "id", new QFilter[] {ofVersions})) {
            dataPks.add(data.getPkValue());
        }
        return versionRows(dataPks, shares);
    }

    /**
     * The detail rows of the given mds_data records, each quantity times the share of the record's version (the
     * whole quantity when there are no shares).
     */
    public static List<Map<String, Object>> versionRows(Collection<?> dataPks, Map<Long, BigDecimal> shares) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (dataPks == null || dataPks.isEmpty()) {
            return rows;
        }
        QFilter ofData = new QFilter("id", "in", dataPks);
        for (DynamicObject data : BusinessDataServiceHelper.load("mds_data", "fcvrnnum, " + DETAIL_ENTRY, new QFilter[] {ofData})) {
            BigDecimal share = shares == null ? BigDecimal.ONE : shares.get(data.getLong("fcvrnnum"));
            for (DynamicObject detail : data.getDynamicObjectCollection(DETAIL_ENTRY)) {
                rows.add(row(detail.getLong(MATERIAL), detail.getDate(DATE_NODE), detail.getBigDecimal(QTY).multiply(share)));
            }
        }
        return rows;
    }

    /**
     * Writes the rows with a date node up to the outlook date (and of the given materials; all when null), summed by
     * all their fields but the quantity, as the detail rows of the target mds_data: replacing all its rows, or only
     * those of the same material and date node.
     */
    public static void write(Object targetDataPk, List<Map<String, Object>> rows, Collection<String> materials, Date outlookDate,
            boolean replaceAll) {
        Map<Map<String, Object>, BigDecimal> sums = new LinkedHashMap<>();
        Set<List<Object>> replaced = new HashSet<>();
        for (Map<String, Object> row : rows) {
            Date dateNode = (Date) row.get(DATE_NODE);
            boolean ofMaterials = materials == null || materials.contains(String.valueOf(row.get(MATERIAL)));
            if (dateNode != null && !dateNode.after(outlookDate) && ofMaterials) {
                Map<String, Object> key = new LinkedHashMap<>(row);
                key.remove(QTY);
                sums.merge(key, (BigDecimal) row.get(QTY), BigDecimal::add);
                replaced.add(Arrays.asList(row.get(MATERIAL), dateNode));
            }
        }
        DynamicObject target = BusinessDataServiceHelper.loadSingle(targetDataPk, "mds_data");
        DynamicObjectCollection details = target.getDynamicObjectCollection(DETAIL_ENTRY);
        details.removeIf(detail -> replaceAll || replaced.contains(Arrays.asList(detail.getLong(MATERIAL), detail.getDate(DATE_NODE))));
        sums.forEach((key, qty) -> {
            DynamicObject detail = details.addNew();
            key.forEach(detail::set);
            detail.set(QTY, qty);
        });
        SaveServiceHelper.save(new DynamicObject[] {target});
    }

    /**
     * The last date node a bill counts: today plus its outlook period (outlookperiod days).
     */
    public static Date outlookDate(DynamicObject bill) {
        return DateUtil.dateAddDays(new Date(), bill.getInt("outlookperiod"));
    }

    private static Map<String, Object> row(Long material, Date dateNode, BigDecimal qty) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(MATERIAL, material);
        row.put(DATE_NODE, dateNode);
        row.put(QTY, qty);
        return row;
    }
}
