// Stand-in for a hosted feature service (layers, query, applyEdits) served by the portal stand-in.
package stubs.portal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feature service read from content/services/NAME/: service.json (service properties; "access"
 * "public" or "org"; "viewOf" names another service whose data this view shares, with per-layer
 * "viewDefinitionQuery") and one ID.json per layer or table (its description plus "features").
 */
final class FeatureService {
    static final class Layer {
        final JSONObject description;
        final List<JSONObject> features;
        final Map<String, String> fieldTypes = new HashMap<>(); // upper-case name -> esriFieldType*
        final Map<String, String> fieldNames = new HashMap<>(); // upper-case name -> name
        final String objectIdField;
        final String globalIdField;
        final Where viewQuery;
        final File dataFile;
        final long[] nextObjectId; // shared with the views of this layer
        final Layer source; // the layer a view shows, else null

        Layer(JSONObject description, List<JSONObject> features, Where viewQuery, File dataFile, Layer source) throws JSONException {
            this.description = description;
            this.features = features;
            this.source = source;
            this.viewQuery = viewQuery;
            this.dataFile = dataFile;
            JSONArray fields = description.optJSONArray("fields");
            String oid = description.optString("objectIdField", ""), gid = description.optString("globalIdField", "");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                JSONObject f = fields.optJSONObject(i);
                String name = f.optString("name"), type = f.optString("type");
                fieldTypes.put(name.toUpperCase(Locale.US), type);
                fieldNames.put(name.toUpperCase(Locale.US), name);
                if (oid.isEmpty() && type.equals("esriFieldTypeOID")) oid = name;
                if (gid.isEmpty() && type.equals("esriFieldTypeGlobalID")) gid = name;
            }
            objectIdField = oid;
            globalIdField = gid.isEmpty() ? null : gid;
            this.nextObjectId = source != null ? source.nextObjectId : new long[]{1};
            for (JSONObject f : features) this.nextObjectId[0] = Math.max(this.nextObjectId[0], f.getJSONObject("attributes").optLong(oid) + 1);
        }

        Object attribute(JSONObject feature, String name) {
            String real = fieldNames.get(name.toUpperCase(Locale.US));
            if (real == null) throw new IllegalArgumentException("Invalid field: " + name);
            Object v = feature.optJSONObject("attributes").opt(real);
            return JSONObject.NULL.equals(v) ? null : v;
        }

        boolean capability(String name) throws JSONException {
            for (String c : description.optString("capabilities", "Query").split(","))
                if (c.trim().equalsIgnoreCase(name)) return true;
            return false;
        }
    }

    final String name;
    final JSONObject description;
    final boolean orgOnly;
    final Map<Integer, Layer> layers = new HashMap<>();
    final List<Integer> order = new ArrayList<>();

    FeatureService(String name, JSONObject description, boolean orgOnly) {
        this.name = name;
        this.description = description;
        this.orgOnly = orgOnly;
    }

    /** Loads every service below content/services; data written by edits is read back from data/services when present. */
    static Map<String, FeatureService> loadAll(File content, File data, String base) throws IOException, JSONException {
        Map<String, FeatureService> services = new HashMap<>();
        File[] dirs = new File(content, "services").listFiles(File::isDirectory);
        if (dirs == null) return services;
        List<File> views = new ArrayList<>();
        for (File dir : dirs) {
            JSONObject svc = PortalServer.readJson(new File(dir, "service.json"), base);
            if (svc.has("viewOf")) { views.add(dir); continue; }
            FeatureService service = new FeatureService(dir.getName(), svc, "org".equals(svc.optString("access")));
            File[] files = dir.listFiles((d, n) -> n.matches("\\d+\\.json"));
            java.util.Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replace(".json", ""))));
            for (File f : files) {
                File saved = data == null ? null : new File(data, "services/" + dir.getName() + "/" + f.getName());
                JSONObject layerJson = PortalServer.readJson(saved != null && saved.isFile() ? saved : f, base);
                JSONArray feats = layerJson.optJSONArray("features");
                layerJson.remove("features");
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; feats != null && i < feats.length(); i++) list.add(feats.getJSONObject(i));
                service.add(new Layer(layerJson, list, null, saved, null));
            }
            services.put(service.name.toLowerCase(Locale.US), service);
        }
        for (File dir : views) {
            JSONObject svc = PortalServer.readJson(new File(dir, "service.json"), base);
            FeatureService source = services.get(svc.getString("viewOf").toLowerCase(Locale.US));
            FeatureService view = new FeatureService(dir.getName(), svc, "org".equals(svc.optString("access", source.orgOnly ? "org" : "public")));
            JSONArray defs = svc.optJSONArray("layers");
            for (int id : source.order) {
                Layer src = source.layers.get(id);
                JSONObject d = new JSONObject(src.description.toString());
                for (int i = 0; defs != null && i < defs.length(); i++) {
                    JSONObject o = defs.getJSONObject(i);
                    if (o.optInt("id", -1) != id) continue;
                    for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); d.put(key, o.get(key)); }
                }
                String q = d.optString("viewDefinitionQuery", "");
                view.add(new Layer(d, src.features, q.isEmpty() ? null : Where.parse(q), null, src));
            }
            services.put(view.name.toLowerCase(Locale.US), view);
        }
        return services;
    }

    private void add(Layer layer) {
        int id = layer.description.optInt("id");
        layers.put(id, layer);
        order.add(id);
    }

    JSONObject serviceJson() throws JSONException {
        JSONObject out = new JSONObject(description.toString());
        out.remove("access");
        out.remove("viewOf");
        JSONArray ls = new JSONArray(), ts = new JSONArray();
        for (int id : order) {
            JSONObject d = layers.get(id).description;
            JSONObject entry = new JSONObject().put("id", id).put("name", d.optString("name"));
            if ("Table".equals(d.optString("type"))) ts.put(entry);
            else ls.put(entry.put("geometryType", d.optString("geometryType")));
        }
        out.put("layers", ls).put("tables", ts);
        if (!out.has("currentVersion")) out.put("currentVersion", 11.1);
        if (!out.has("maxRecordCount")) out.put("maxRecordCount", 1000);
        return out;
    }

    JSONObject layerJson(int id) throws JSONException {
        Layer layer = layer(id);
        JSONObject out = new JSONObject(layer.description.toString());
        if (!out.has("currentVersion")) out.put("currentVersion", 11.1);
        if (!out.has("maxRecordCount")) out.put("maxRecordCount", 1000);
        if (!out.has("capabilities")) out.put("capabilities", "Query");
        out.put("objectIdField", layer.objectIdField);
        if (layer.globalIdField != null) out.put("globalIdField", layer.globalIdField);
        return out;
    }

    Layer layer(int id) throws JSONException {
        Layer layer = layers.get(id);
        if (layer == null) throw new ServiceException(400, "Invalid or missing input parameters.", "Layer " + id + " does not exist.");
        return layer;
    }

    // ---- query ----

    JSONObject query(int id, Map<String, String> p) throws JSONException {
        Layer layer = layer(id);
        Where where;
        try {
            where = Where.parse(p.getOrDefault("where", "1=1"));
            for (String f : where.fields()) if (!layer.fieldNames.containsKey(f.toUpperCase(Locale.US))) throw new IllegalArgumentException("Invalid field: " + f);
        } catch (IllegalArgumentException e) {
            throw new ServiceException(400, "Unable to complete operation.", "Invalid query: " + e.getMessage());
        }
        java.util.Set<Long> ids = null;
        if (!p.getOrDefault("objectIds", "").isEmpty()) {
            ids = new java.util.HashSet<>();
            for (String s : p.get("objectIds").split(",")) ids.add(Long.parseLong(s.trim()));
        }
        double[] box = null;
        if (!p.getOrDefault("geometry", "").isEmpty()) box = filterBox(p.get("geometry"), spatialRef(p.get("inSR")), layerWkid(layer));
        int outWkid = p.containsKey("outSR") && !p.get("outSR").isEmpty() ? spatialRef(p.get("outSR")) : layerWkid(layer);

        List<JSONObject> hits = new ArrayList<>();
        synchronized (layer.features) {
            for (JSONObject f : layer.features) {
                if (ids != null && !ids.contains(f.getJSONObject("attributes").optLong(layer.objectIdField))) continue;
                if (layer.viewQuery != null && !layer.viewQuery.test(n -> layer.attribute(f, n))) continue;
                if (!where.test(n -> layer.attribute(f, n))) continue;
                if (box != null && !intersects(box, f.optJSONObject("geometry"))) continue;
                hits.add(new JSONObject(f.toString()));
            }
        }
        sort(layer, hits, p.getOrDefault("orderByFields", ""));
        JSONObject out = new JSONObject();
        if (bool(p.get("returnCountOnly"), false)) return out.put("count", hits.size());
        if (bool(p.get("returnIdsOnly"), false)) {
            JSONArray idList = new JSONArray();
            for (JSONObject f : hits) idList.put(f.getJSONObject("attributes").opt(layer.objectIdField));
            return out.put("objectIdFieldName", layer.objectIdField).put("objectIds", idList);
        }
        int maxCount = layer.description.optInt("maxRecordCount", description.optInt("maxRecordCount", 1000));
        int offset = intParam(p.get("resultOffset"), 0);
        int count = Math.min(intParam(p.get("resultRecordCount"), maxCount), maxCount);
        int end = Math.min(hits.size(), offset + count);
        List<JSONObject> page = offset >= hits.size() ? new ArrayList<>() : hits.subList(offset, end);

        List<String> outFields = outFields(layer, p.getOrDefault("outFields", "*"));
        boolean geometry = bool(p.get("returnGeometry"), true) && layer.description.has("geometryType");
        JSONArray feats = new JSONArray();
        for (JSONObject f : page) {
            JSONObject attrs = f.getJSONObject("attributes"), picked = new JSONObject();
            for (String name : outFields) picked.put(name, attrs.has(name) ? attrs.get(name) : JSONObject.NULL);
            JSONObject o = new JSONObject().put("attributes", picked);
            if (geometry && f.has("geometry")) o.put("geometry", project(f.getJSONObject("geometry"), layerWkid(layer), outWkid));
            feats.put(o);
        }
        JSONArray fields = new JSONArray();
        JSONArray all = layer.description.optJSONArray("fields");
        for (int i = 0; all != null && i < all.length(); i++) if (outFields.contains(all.getJSONObject(i).optString("name"))) fields.put(all.get(i));
        out.put("objectIdFieldName", layer.objectIdField);
        if (layer.globalIdField != null) out.put("globalIdFieldName", layer.globalIdField);
        if (layer.description.has("geometryType")) {
            out.put("geometryType", layer.description.get("geometryType"));
            out.put("spatialReference", new JSONObject().put("wkid", outWkid));
            if (layer.description.optBoolean("hasZ")) out.put("hasZ", true);
        }
        return out.put("fields", fields).put("features", feats).put("exceededTransferLimit", end < hits.size());
    }

    private static List<String> outFields(Layer layer, String spec) throws JSONException {
        List<String> names = new ArrayList<>();
        JSONArray all = layer.description.optJSONArray("fields");
        if (spec.trim().isEmpty() || spec.trim().equals("*")) {
            for (int i = 0; all != null && i < all.length(); i++) names.add(all.getJSONObject(i).optString("name"));
            return names;
        }
        names.add(layer.objectIdField);
        for (String s : spec.split(",")) {
            String real = layer.fieldNames.get(s.trim().toUpperCase(Locale.US));
            if (real == null) throw new ServiceException(400, "Unable to complete operation.", "Invalid field in outFields: " + s.trim());
            if (!names.contains(real)) names.add(real);
        }
        return names;
    }

    private static void sort(Layer layer, List<JSONObject> hits, String orderBy) throws JSONException {
        if (orderBy.trim().isEmpty()) return;
        Comparator<JSONObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] bits = part.trim().split("\\s+");
            String fieldName = bits[0];
            if (!layer.fieldNames.containsKey(fieldName.toUpperCase(Locale.US)))
                throw new ServiceException(400, "Unable to complete operation.", "Invalid field in orderByFields: " + fieldName);
            boolean desc = bits.length > 1 && bits[1].equalsIgnoreCase("DESC");
            Comparator<JSONObject> c = (a, b) -> compareValues(layer.attribute(a, fieldName), layer.attribute(b, fieldName));
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        hits.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a.toString().compareTo(b.toString());
    }

    // ---- edits ----

    /** Layer-level applyEdits/addFeatures/updateFeatures/deleteFeatures. */
    JSONObject edit(int id, JSONArray adds, JSONArray updates, String deletes, String user, boolean useGlobalIds) throws JSONException {
        Layer layer = layer(id);
        if ((adds != null && adds.length() > 0 && !layer.capability("Create"))
                || (updates != null && updates.length() > 0 && !layer.capability("Update"))
                || (deletes != null && !deletes.trim().isEmpty() && !layer.capability("Delete")))
            throw new ServiceException(400, "Requested operation is not supported by this service.", "The layer does not allow this edit.");
        JSONObject out = new JSONObject();
        JSONArray addResults = new JSONArray(), updateResults = new JSONArray(), deleteResults = new JSONArray();
        long now = System.currentTimeMillis();
        JSONObject editInfo = layer.description.optJSONObject("editFieldsInfo");
        synchronized (layer.features) {
            for (int i = 0; adds != null && i < adds.length(); i++) {
                JSONObject in = adds.getJSONObject(i), attrs = new JSONObject();
                try {
                    copyAttributes(layer, in.optJSONObject("attributes"), attrs, true);
                    long oid = layer.nextObjectId[0]++;
                    attrs.put(layer.objectIdField, oid);
                    if (layer.globalIdField != null && (!useGlobalIds || attrs.isNull(layer.globalIdField)))
                        attrs.put(layer.globalIdField, "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}");
                    stamp(editInfo, attrs, user, now, true);
                    JSONObject f = new JSONObject().put("attributes", attrs);
                    if (in.has("geometry") && !in.isNull("geometry")) f.put("geometry", in.get("geometry"));
                    layer.features.add(f);
                    JSONObject r = new JSONObject().put("objectId", oid).put("success", true);
                    if (layer.globalIdField != null) r.put("globalId", attrs.get(layer.globalIdField));
                    addResults.put(r);
                } catch (RuntimeException e) {
                    addResults.put(failure(-1, 1000, e.getMessage()));
                }
            }
            for (int i = 0; updates != null && i < updates.length(); i++) {
                JSONObject in = updates.getJSONObject(i);
                JSONObject attrsIn = in.optJSONObject("attributes");
                JSONObject target = find(layer, attrsIn, useGlobalIds);
                long oid = attrsIn == null ? -1 : attrsIn.optLong(layer.objectIdField, -1);
                if (target == null) { updateResults.put(failure(oid, 1019, "Object is missing.")); continue; }
                try {
                    JSONObject attrs = target.getJSONObject("attributes");
                    JSONObject merged = new JSONObject(attrs.toString());
                    copyAttributes(layer, attrsIn, merged, false);
                    stamp(editInfo, merged, user, now, false);
                    target.put("attributes", merged);
                    if (in.has("geometry") && !in.isNull("geometry")) target.put("geometry", in.get("geometry"));
                    JSONObject r = new JSONObject().put("objectId", merged.opt(layer.objectIdField)).put("success", true);
                    if (layer.globalIdField != null) r.put("globalId", merged.opt(layer.globalIdField));
                    updateResults.put(r);
                } catch (RuntimeException e) {
                    updateResults.put(failure(oid, 1000, e.getMessage()));
                }
            }
            if (deletes != null && !deletes.trim().isEmpty()) {
                String list = deletes.trim().replace("[", "").replace("]", "");
                for (String s : list.split(",")) {
                    String key = s.trim().replace("\"", "");
                    boolean removed = false;
                    for (Iterator<JSONObject> it = layer.features.iterator(); it.hasNext(); ) {
                        JSONObject a = it.next().getJSONObject("attributes");
                        boolean match = useGlobalIds && layer.globalIdField != null
                                ? sameGuid(a.optString(layer.globalIdField), key)
                                : key.matches("-?\\d+") && a.optLong(layer.objectIdField) == Long.parseLong(key);
                        if (match) { it.remove(); removed = true; break; }
                    }
                    long oid = key.matches("-?\\d+") ? Long.parseLong(key) : -1;
                    deleteResults.put(removed ? new JSONObject().put("objectId", oid).put("success", true) : failure(oid, 1019, "Object is missing."));
                }
            }
            save(layer.source != null ? layer.source : layer);
        }
        return out.put("addResults", addResults).put("updateResults", updateResults).put("deleteResults", deleteResults);
    }

    private static JSONObject find(Layer layer, JSONObject attrs, boolean useGlobalIds) throws JSONException {
        if (attrs == null) return null;
        for (JSONObject f : layer.features) {
            JSONObject a = f.getJSONObject("attributes");
            if (useGlobalIds && layer.globalIdField != null && attrs.has(layer.globalIdField)) {
                if (sameGuid(a.optString(layer.globalIdField), attrs.optString(layer.globalIdField))) return f;
            } else if (attrs.has(layer.objectIdField) && a.optLong(layer.objectIdField) == attrs.optLong(layer.objectIdField)) {
                return f;
            }
        }
        return null;
    }

    private static boolean sameGuid(String a, String b) {
        return a.replace("{", "").replace("}", "").equalsIgnoreCase(b.replace("{", "").replace("}", ""));
    }

    /** Copies the known, editable attributes, coerced to their field types; unknown names are left out. */
    private static void copyAttributes(Layer layer, JSONObject in, JSONObject out, boolean adding) throws JSONException {
        if (in == null) return;
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            String real = layer.fieldNames.get(key.toUpperCase(Locale.US));
            if (real == null || real.equals(layer.objectIdField) || (real.equals(layer.globalIdField) && !adding)) continue;
            Object v = in.get(key);
            String type = layer.fieldTypes.get(key.toUpperCase(Locale.US));
            if (JSONObject.NULL.equals(v)) { out.put(real, JSONObject.NULL); continue; }
            switch (type) {
                case "esriFieldTypeInteger": case "esriFieldTypeSmallInteger": case "esriFieldTypeBigInteger":
                    out.put(real, v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()));
                    break;
                case "esriFieldTypeDouble": case "esriFieldTypeSingle":
                    out.put(real, v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim()));
                    break;
                case "esriFieldTypeDate":
                    out.put(real, v instanceof Number ? ((Number) v).longValue() : Where.parseDate(v.toString()));
                    break;
                default:
                    out.put(real, v.toString());
            }
        }
    }

    private static void stamp(JSONObject editInfo, JSONObject attrs, String user, long now, boolean adding) throws JSONException {
        if (editInfo == null) return;
        Object who = user == null ? JSONObject.NULL : user;
        if (adding && editInfo.has("creatorField")) attrs.put(editInfo.getString("creatorField"), who);
        if (adding && editInfo.has("creationDateField")) attrs.put(editInfo.getString("creationDateField"), now);
        if (editInfo.has("editorField")) attrs.put(editInfo.getString("editorField"), who);
        if (editInfo.has("editDateField")) attrs.put(editInfo.getString("editDateField"), now);
    }

    private static JSONObject failure(long oid, int code, String description) throws JSONException {
        return new JSONObject().put("objectId", oid).put("success", false)
                .put("error", new JSONObject().put("code", code).put("description", description == null ? "Edit failed." : description));
    }

    /** Writes the layer's description and features to its data file (a copy outside the content folder), when one is set. */
    private static void save(Layer layer) throws JSONException {
        if (layer.dataFile == null) return;
        try {
            JSONObject out = new JSONObject(layer.description.toString());
            out.remove("viewDefinitionQuery");
            out.put("features", new JSONArray(layer.features));
            layer.dataFile.getParentFile().mkdirs();
            Files.write(layer.dataFile.toPath(), out.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            System.err.println("portal stand-in: could not save " + layer.dataFile + ": " + e.getMessage());
        }
    }

    // ---- geometry: bounding boxes and 4326 <-> 3857 ----

    private static final double R = 6378137.0;

    static int layerWkid(Layer layer) throws JSONException {
        JSONObject sr = layer.description.optJSONObject("spatialReference");
        return sr == null ? 3857 : normalise(sr.optInt("latestWkid", sr.optInt("wkid", 3857)));
    }

    private static int spatialRef(String s) throws JSONException {
        if (s == null || s.trim().isEmpty()) return 0;
        s = s.trim();
        if (s.startsWith("{")) {
            JSONObject o = new JSONObject(s);
            return normalise(o.optInt("latestWkid", o.optInt("wkid")));
        }
        return normalise(Integer.parseInt(s));
    }

    private static int normalise(int wkid) { return wkid == 102100 || wkid == 900913 ? 3857 : wkid; }

    static JSONObject project(JSONObject g, int from, int to) throws JSONException {
        if (from == to || from == 0 || to == 0) return g;
        JSONObject out = new JSONObject(g.toString());
        if (out.has("x")) {
            double[] p = project(out.getDouble("x"), out.getDouble("y"), from, to);
            out.put("x", p[0]).put("y", p[1]);
        }
        for (String key : new String[]{"paths", "rings"}) {
            JSONArray parts = out.optJSONArray(key);
            for (int i = 0; parts != null && i < parts.length(); i++) projectPoints(parts.getJSONArray(i), from, to);
        }
        if (out.has("points")) projectPoints(out.getJSONArray("points"), from, to);
        for (String[] k : new String[][]{{"xmin", "ymin"}, {"xmax", "ymax"}}) {
            if (!out.has(k[0])) continue;
            double[] p = project(out.getDouble(k[0]), out.getDouble(k[1]), from, to);
            out.put(k[0], p[0]).put(k[1], p[1]);
        }
        out.put("spatialReference", new JSONObject().put("wkid", to));
        return out;
    }

    private static void projectPoints(JSONArray points, int from, int to) throws JSONException {
        for (int j = 0; j < points.length(); j++) {
            JSONArray pt = points.getJSONArray(j);
            double[] p = project(pt.getDouble(0), pt.getDouble(1), from, to);
            pt.put(0, p[0]).put(1, p[1]);
        }
    }

    private static double[] project(double x, double y, int from, int to) {
        if (from == 4326 && to == 3857)
            return new double[]{Math.toRadians(x) * R, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)) * R};
        if (from == 3857 && to == 4326)
            return new double[]{Math.toDegrees(x / R), Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2)};
        throw new ServiceException(400, "Unable to complete operation.", "Unsupported spatial reference " + from + " -> " + to);
    }

    /** The filter geometry's bounding box in the layer's spatial reference ("xmin,ymin,xmax,ymax", "x,y" or geometry JSON). */
    private static double[] filterBox(String geometry, int inWkid, int layerWkid) throws JSONException {
        JSONObject g;
        String s = geometry.trim();
        if (s.startsWith("{")) {
            g = new JSONObject(s);
            JSONObject sr = g.optJSONObject("spatialReference");
            if (sr != null && inWkid == 0) inWkid = normalise(sr.optInt("latestWkid", sr.optInt("wkid")));
        } else {
            String[] v = s.split(",");
            g = v.length == 2 ? new JSONObject().put("x", Double.parseDouble(v[0])).put("y", Double.parseDouble(v[1]))
                    : new JSONObject().put("xmin", Double.parseDouble(v[0])).put("ymin", Double.parseDouble(v[1]))
                    .put("xmax", Double.parseDouble(v[2])).put("ymax", Double.parseDouble(v[3]));
        }
        return box(project(g, inWkid, layerWkid));
    }

    static double[] box(JSONObject g) throws JSONException {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        if (g == null) return null;
        if (g.has("x")) extend(b, g.getDouble("x"), g.getDouble("y"));
        if (g.has("xmin")) { extend(b, g.getDouble("xmin"), g.getDouble("ymin")); extend(b, g.getDouble("xmax"), g.getDouble("ymax")); }
        for (String key : new String[]{"paths", "rings"}) {
            JSONArray parts = g.optJSONArray(key);
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONArray pts = parts.getJSONArray(i);
                for (int j = 0; j < pts.length(); j++) extend(b, pts.getJSONArray(j).getDouble(0), pts.getJSONArray(j).getDouble(1));
            }
        }
        JSONArray pts = g.optJSONArray("points");
        for (int j = 0; pts != null && j < pts.length(); j++) extend(b, pts.getJSONArray(j).getDouble(0), pts.getJSONArray(j).getDouble(1));
        return b[0] > b[2] ? null : b;
    }

    private static void extend(double[] b, double x, double y) {
        b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
    }

    private static boolean intersects(double[] filter, JSONObject geometry) throws JSONException {
        double[] b = box(geometry);
        return filter != null && b != null && b[0] <= filter[2] && filter[0] <= b[2] && b[1] <= filter[3] && filter[1] <= b[3];
    }

    // ---- parameters ----

    static boolean bool(String s, boolean dflt) { return s == null || s.isEmpty() ? dflt : s.equalsIgnoreCase("true"); }

    private static int intParam(String s, int dflt) {
        try { return s == null || s.isEmpty() ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** An error answered as {"error":{"code","message","details"}}. */
    static final class ServiceException extends RuntimeException {
        final int code;
        final String details;

        ServiceException(int code, String message, String details) {
            super(message);
            this.code = code;
            this.details = details;
        }

        JSONObject toJson() {
            JSONArray d = new JSONArray();
            if (details != null) d.put(details);
            try {
                return new JSONObject().put("error", new JSONObject().put("code", code).put("message", getMessage()).put("details", d));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

