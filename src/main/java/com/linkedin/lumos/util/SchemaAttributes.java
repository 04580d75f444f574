/*
 * Wraps an Avro record schema and keeps table-level and per-field metadata as JSON text in an
 * "attributes_json" property, parsing it lazily into Jackson object nodes on first access. Getters
 * read the cached nodes and build default nodes when the property is absent. Setters write into
 * the nodes and mark the schema altered, and getSchema then rebuilds the Avro schema with the
 * updated JSON before returning it. Field nodes are held twice, by name in a map and by position
 * in a list, and every lazy load fills both with the same node. Comparison schemas derived from
 * the current schema set field sort orders so that only primary-key fields, and optionally the
 * delta field, take part in Avro ordering.
 */
package com.linkedin.lumos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Field.Order;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.FsInput;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SchemaAttributes {

  /**
   * Property name under which the JSON text is stored, both on the record schema and on each
   * field.
   */
  public static final String ATTRIBUTES_JSON = "attributes_json";
  /**
   * Name of the field whose position getOpFieldPos reports.
   */
  public static String LUMOS_OP_KEY = "operation";
  public static String LUMOS_OP_DELETE = "DELETE";
  public static final String DUMP_DATE = "dumpdate";
  /**
   * A stored value of -1, the default, means no validation count, and the validation getters below
   * then return -1.
   */
  public static final String TOTAL_RECORDS = "total_records";
  protected Schema schema;
  /**
   * Set by every setter and cleared only by updateSchema; getSchema uses it to decide whether to
   * rebuild.
   */
  private boolean schemaAltered = false;
  /**
   * Null until the first table attribute access, then parsed from the record's attributes_json or
   * filled with defaults by getTableJson.
   */
  protected ObjectNode mainNode = null;
  /**
   * The key set is fixed to the field names at construction; a null value means that field's JSON
   * has not been loaded yet.
   */
  protected Map<String, ObjectNode> fieldNodes = new HashMap<String, ObjectNode>();
  /**
   * Indexed by field position and sized to the field count in setSchema, so set(pos, node) never
   * grows the list; null entries are unloaded fields.
   */
  protected List<ObjectNode> fieldNodesList = new ArrayList<ObjectNode>();

  /**
   * Namespace prefixes checked in order by getDbSchema, so the first match wins; startsWith is
   * case-sensitive, so both spellings of contacts are listed.
   */
  private List<String> sharded =
      Arrays.asList("TAG", "SDR", "POLARIS", "CONTACTS", "contacts", "COMM", "ABOOK");

  /**
   * Stored by its name under lumos_operation; UNSET is what the getter returns when nothing is
   * stored.
   */
  public enum LumosOperation {
    REPARTITIONER, VSB, LSB, QSB, DCV, UNSET
  };

  /**
   * Stored by its name under table_type.
   */
  public static enum TableType {
    SNAPSHOT_ONLY, SNAPSHOT_APPEND, APPEND_ONLY
  }

  public SchemaAttributes(Schema schema) {
    setSchema(schema);
  }

  public SchemaAttributes(Path dataDir) throws IOException {
    this(dataDir, false);
  }

  public SchemaAttributes(Path dataDir, boolean includeDelta) throws IOException {
    FileSystem fs = dataDir.getFileSystem(new Configuration());
    Path file = null;
    if (includeDelta) {
      FileStatus[] stats = fs.globStatus(new Path(dataDir, "_delta/*/*avro"));
      if (stats != null && stats.length > 0) {
        // Arrays.sort uses FileStatus ordering, which compares paths, so the last element is the
        // lexically greatest path.
        Arrays.sort(stats);
        file = stats[stats.length - 1].getPath();
      }
    }
    if (file == null) {
      FileStatus[] files = fs.listStatus(dataDir, new PathFilter() {

        @Override
        public boolean accept(Path path) {
          if (path.getName().endsWith(".avro")) {
            return true;
          } else {
            return false;
          }
        }
      });
      // Takes the last entry in the order listStatus returns; unlike the delta branch, this array
      // is not sorted.
      file = files[files.length - 1].getPath();
    }
    GenericDatumReader<GenericRecord> genReader = new GenericDatumReader<GenericRecord>();
    DataFileReader<GenericRecord> fileReader =
        new DataFileReader<GenericRecord>(new FsInput(file, new Configuration()), genReader);
    // The reader is opened only to read the header schema, then closed at once without reading any
    // records.
    setSchema(fileReader.getSchema());
    fileReader.close();
  }

  /**
   * Placeholders are added one per field so that later position-based set calls on fieldNodesList
   * stay in range.
   */
  private void setSchema(Schema schema) {
    this.schema = schema;
    for (Field f : schema.getFields()) {
      fieldNodes.put(f.name(), null);
      fieldNodesList.add(null);
    }
  }

  /**
   * After any setter, this returns a newly built Schema object, so a Schema obtained earlier does
   * not reflect later attribute changes.
   */
  public Schema getSchema() {
    if (schemaAltered) {
      updateSchema();
    }
    return schema;
  }

  public Schema getComparisonSchema() {
    return getComparisonSchema(false, false);
  }

  public Schema getComparisonSchema(boolean useDelta) {
    return getComparisonSchema(useDelta, true);
  }

  public Schema getComparisonSchema(boolean useDelta, boolean reverseDelta) {
    // Goes through getSchema, so pending attribute edits are flushed into the schema before it is
    // copied.
    return getComparisonSchema(getSchema(), useDelta, reverseDelta, false);
  }

  /**
   * Builds a copy of the record named with a single _comp suffix. At top level, primary-key fields
   * sort ascending, the delta field (when useDelta and not a key) sorts descending if reverseDelta
   * and ascending otherwise, and all other fields are ignored. Nested records, built with recurse
   * set, sort every field ascending. Example: fields id(pk), name, updated(delta) with useDelta
   * and reverseDelta give ASCENDING, IGNORE, DESCENDING.
   */
  @SuppressWarnings("unchecked")
  private Schema getComparisonSchema(Schema schema, boolean useDelta, boolean reverseDelta,
      boolean recurse) {
    String newName =
        schema.getName().endsWith("_comp") ? schema.getName() : schema.getName() + "_comp";
    Schema compSchema = Schema.createRecord(newName, schema.getDoc(), schema.getNamespace(),
        schema.isError());
    String json = schema.getProp(ATTRIBUTES_JSON);
    if (json != null) {
      compSchema.addProp(ATTRIBUTES_JSON, json);
    }
    // Key positions come from this object's top-level schema even during recursion, but they only
    // affect ordering when recurse is false.
    List<Integer> pk = Arrays.asList(getPrimaryKeyFieldsPos());
    int delta = -1;
    if (useDelta) {
      delta = getDeltaFieldPos();
    }
    List<Field> oldFlds = schema.getFields();
    List<Field> newFlds = new ArrayList<Field>();
    for (int i = 0; i < oldFlds.size(); i++) {
      Field fld = oldFlds.get(i);
      Order order;
      // getPrimaryKeyFieldsPos returns every position when no key is marked, so pk is empty only
      // for a record with no fields; with no marked keys, every top-level field sorts ascending.
      if (!recurse && !pk.contains(i) && !pk.isEmpty()) {
        // A delta field that is also a key never reaches here, since the key test above sends it
        // to ASCENDING.
        if (useDelta && i == delta) {
          order = reverseDelta ? Order.DESCENDING : Order.ASCENDING;
        } else {
          order = Order.IGNORE;
        }
      } else {
        order = Order.ASCENDING;
      }
      Field newFld;
      if (fld.schema().getType() == Type.RECORD) {
        newFld = new Field(fld.name(), getComparisonSchema(fld.schema(), useDelta, reverseDelta,
            true), fld.doc(), fld.defaultValue(), order);
      } else if (fld.schema().getType() == Type.MAP) {
        // The Avro specification does not allow comparing map data, so a map field is replaced by
        // a string field with an empty-string default.
        newFld =
            new Field(fld.name(), Schema.create(Type.STRING), fld.doc(),
                JsonNodeFactory.instance.textNode(""), order);
      } else if (fld.schema().getType() == Type.UNION
          && findRealType(fld.schema()) == Type.MAP) {
        List<Schema> union = new ArrayList<Schema>();
        union.add(Schema.create(Type.NULL));
        union.add(Schema.create(Type.STRING));
        newFld = new Field(fld.name(), Schema.createUnion(union), fld.doc(), fld.defaultValue(), order);
      } else {
        // New Field objects are built even for unchanged fields, because Avro rejects putting a
        // field that already belongs to one record into another.
        newFld = new Field(fld.name(), fld.schema(), fld.doc(), fld.defaultValue(), order);
      }
      json = fld.getProp(ATTRIBUTES_JSON);
      if (json != null) {
        newFld.addProp(ATTRIBUTES_JSON, json);
      }
      newFlds.add(newFld);
    }
    compSchema.setFields(newFlds);
    return compSchema;
  }

  public Schema getComparisonSchemaTruncated() {
    return getComparisonSchemaTruncated(false, false);
  }

  public Schema getComparisonSchemaTruncated(boolean useDelta) {
    return getComparisonSchemaTruncated(useDelta, true);
  }

  /**
   * Keeps only the key fields, in position order, and then the delta field appended last, each
   * with the order from the full comparison schema. Example: keys at [0, 3] and delta at 1 give
   * fields f0, f3, f1. The name ends in _comp_truncated.
   */
  public Schema getComparisonSchemaTruncated(boolean useDelta, boolean reverseDelta) {
    Schema fullCompSchema = getComparisonSchema(useDelta, reverseDelta);
    String name = fullCompSchema.getName();
    if (!name.endsWith("_truncated")) {
      name = name + "_truncated";
    }
    Schema compSchema =
        Schema.createRecord(name, fullCompSchema.getDoc(), fullCompSchema.getNamespace(),
            fullCompSchema.isError());
    if (fullCompSchema.getProp(ATTRIBUTES_JSON) != null) {
      compSchema.addProp(ATTRIBUTES_JSON, fullCompSchema.getProp(ATTRIBUTES_JSON));
    }
    List<Field> flds = new ArrayList<Field>();
    // Kept boxed so that equals compares it by value with the boxed key positions.
    Integer deltaPos = this.getDeltaFieldPos();
    for (Integer i : this.getPrimaryKeyFieldsPos()) {
      // Skipping the delta field here stops it from appearing twice when it is also a key.
      if (!i.equals(deltaPos)) {
        Field fld = fullCompSchema.getFields().get(i);
        Field newFld =
            new Field(fld.name(), fld.schema(), fld.doc(), fld.defaultValue(), fld.order());
        if (fld.getProp(ATTRIBUTES_JSON) != null) {
          newFld.addProp(ATTRIBUTES_JSON, fld.getProp(ATTRIBUTES_JSON));
        }
        flds.add(newFld);
      }
    }
    if (deltaPos != -1) {
      Field fld = fullCompSchema.getFields().get(this.getDeltaFieldPos());
      Field newFld =
          new Field(fld.name(), fld.schema(), fld.doc(), fld.defaultValue(), fld.order());
      if (fld.getProp(ATTRIBUTES_JSON) != null) {
        newFld.addProp(ATTRIBUTES_JSON, fld.getProp(ATTRIBUTES_JSON));
      }
      flds.add(newFld);
    }
    compSchema.setFields(flds);
    return compSchema;
  }

  /**
   * Reads the field straight from the schema without flushing edits; this is harmless because
   * updateSchema keeps field names and positions.
   */
  public int getOpFieldPos() {
    if (schema.getField(LUMOS_OP_KEY) != null) {
      return schema.getField(LUMOS_OP_KEY).pos();
    } else {
      return -1;
    }
  }

  /**
   * Returns the map's live key set, so callers see exactly the schema's field names.
   */
  public Set<String> getFieldNames() {
    return fieldNodes.keySet();
  }

  /**
   * Takes the first name from getDeltaFields, which follows HashMap iteration order, not field
   * position, when several fields are marked.
   */
  public String getDeltaField() {
    String[] flds = getDeltaFields();
    if (flds.length > 0) {
      return flds[0];
    }
    return null;
  }

  /**
   * Loads any missing field node into both the map and the list before reading it. Each node is
   * expected to carry a boolean delta entry, which default nodes from getFieldJson always have.
   */
  public String[] getDeltaFields() {
    List<String> flds = new ArrayList<String>();
    for (String str : fieldNodes.keySet()) {
      Field fld = schema.getField(str);
      if (fieldNodes.get(str) == null) {
        ObjectNode node = getFieldJson(fld);
        fieldNodes.put(str, node);
        fieldNodesList.set(fld.pos(), node);
      }
      if (fieldNodes.get(str).get("delta").getBooleanValue()) {
        flds.add(str);
      }
    }
    return flds.toArray(new String[flds.size()]);
  }

  /**
   * Clears delta on every position first, so the list replaces the previous delta fields instead
   * of adding to them.
   */
  public void setDeltaFields(List<String> flds) {
    for (int i = 0; i < fieldNodes.size(); i++) {
      setFieldAttribute(i, "delta", false);
    }
    for (String fld : flds) {
      setFieldAttribute(fld, "delta", true);
    }
  }

  public boolean isDeltaDateBased() {
    String name = getDeltaField();
    if (name == null) {
      return false;
    }
    // The node is already loaded because getDeltaField loaded every field. The type comes from the
    // field's own JSON, and by default it is the field schema's source.type property.
    String type = fieldNodes.get(name).path("type").getTextValue();
    if ("date".equalsIgnoreCase(type) || "timestamp".equalsIgnoreCase(type)) {
      return true;
    }
    return false;
  }

  /**
   * Clears pk everywhere first, so the given names become the full key.
   */
  public void setPrimaryKeyFields(List<String> flds) {
    for (int i = 0; i < fieldNodes.size(); i++) {
      setFieldAttribute(i, "pk", false);
    }
    for (String fld : flds) {
      setFieldAttribute(fld, "pk", true);
    }
  }

  public String[] getPrimaryKeyFields() {
    List<String> pkList = new ArrayList<String>();
    for (int i = 0; i < fieldNodesList.size(); i++) {
      Field fld = schema.getFields().get(i);
      if (fieldNodesList.get(i) == null) {
        ObjectNode node = getFieldJson(fld);
        fieldNodes.put(fld.name(), node);
        fieldNodesList.set(i, node);
      }
      if (fieldNodesList.get(i).get("pk").getBooleanValue()) {
        pkList.add(fld.name());
      }
    }
    // With no marked key, every field name is returned in position order, so the result is empty
    // only for a record with no fields.
    if (pkList.isEmpty()) {
      for (int i = 0; i < fieldNodesList.size(); i++) {
        Field fld = schema.getFields().get(i);
        pkList.add(fld.name());
      }
    }
    return pkList.toArray(new String[pkList.size()]);
  }

  public Integer[] getPrimaryKeyFieldsPos() {
    List<Integer> pkList = new ArrayList<Integer>();
    for (int i = 0; i < fieldNodesList.size(); i++) {
      Field fld = schema.getFields().get(i);
      if (fieldNodesList.get(i) == null) {
        ObjectNode node = getFieldJson(fld);
        fieldNodes.put(fld.name(), node);
        fieldNodesList.set(i, node);
      }
      if (fieldNodesList.get(i).get("pk").getBooleanValue()) {
        pkList.add(i);
      }
    }
    // Same fallback as getPrimaryKeyFields: for a three-field record with no marked key, the
    // result is [0, 1, 2].
    if (pkList.isEmpty()) {
      for (int i = 0; i < fieldNodesList.size(); i++) {
        pkList.add(i);
      }
    }
    return pkList.toArray(new Integer[pkList.size()]);
  }

  /**
   * Returns the lowest marked position or -1. Because it scans by position, it can name a
   * different field than getDeltaField when several are marked.
   */
  public int getDeltaFieldPos() {
    for (int i = 0; i < fieldNodesList.size(); i++) {
      Field fld = schema.getFields().get(i);
      if (fieldNodesList.get(i) == null) {
        ObjectNode node = getFieldJson(fld);
        fieldNodes.put(fld.name(), node);
        fieldNodesList.set(i, node);
      }
      if (fieldNodesList.get(i).get("delta").getBooleanValue()) {
        return i;
      }
    }
    return -1;
  }

  public boolean isFull() {
    // Unlike the other boolean getters, there is no null check; the key must exist, which the
    // default table JSON provides.
    return getTableAttribute("isFull").getBooleanValue();
  }

  public SchemaAttributes isFull(boolean value) {
    setTableAttribute("isFull", value);
    return this;
  }

  public boolean isRepartitioned() {
    JsonNode node = getTableAttribute("isRepartitioned");
    if (node == null) {
      return false;
    }
    return node.getBooleanValue();
  }

  public SchemaAttributes isRepartitioned(boolean value) {
    setTableAttribute("isRepartitioned", value);
    return this;
  }

  public boolean isQuickMaterialized() {
    JsonNode node = getTableAttribute("isQuickMaterialized");
    if (node == null) {
      return false;
    }
    return node.getBooleanValue();
  }
  
  /**
   * Set when table is quick materialized
   */
  public SchemaAttributes isQuickMaterialized(boolean value) {
    setTableAttribute("isQuickMaterialized", value);
    return this;
  }

  /**
   * Stores the operation by name and stamps the current time in epoch milliseconds as the process
   * time.
   */
  public SchemaAttributes setLumosOperation(LumosOperation value) {
    setTableAttribute("lumos_operation", value.toString());
    setLumosProcessTime(new DateTime().getMillis());
    return this;
  }

  private SchemaAttributes setLumosProcessTime(long value) {
    setTableAttribute("lumos_process_time", value);
    return this;
  }

  public LumosOperation getLumosOperation() {
    JsonNode node = getTableAttribute("lumos_operation");
    if (node == null) {
      return LumosOperation.UNSET;
    } else {
      // valueOf throws IllegalArgumentException if the stored name matches no constant.
      return LumosOperation.valueOf(node.getTextValue());
    }
  }

  public long getLumosProcessTime() {
    JsonNode processTime = getTableAttribute("lumos_process_time");
    if (processTime == null) {
      return getDropDate();
    } else {
      return processTime.getLongValue();
    }
  }

  public String getInstance() {
    return getTableAttribute("instance").getTextValue();
  }

  public String getDbSchema() {
    // A namespace that starts with a listed prefix collapses to that prefix, so "TAG_3" becomes
    // "TAG"; any other namespace is returned whole.
    String dbSchema = schema.getNamespace();
    for (String shard : sharded) {
      if (dbSchema.startsWith(shard)) {
        return shard;
      }
    }
    return dbSchema;
  }

  public String getTable() {
    return schema.getName();
  }

  /**
   * First parses the value as yyyyMMddHHmmss in UTC. If that fails, for instance because the value
   * is numeric and getTextValue returns null, it prints the raw text to stderr and returns the
   * numeric value. The default dump date is numeric 0, so it returns 0.
   */
  public long getDropDate() {
    try {
      DateTimeFormatter dtf =
          DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.UTC);
      return dtf.parseDateTime(getTableAttribute(DUMP_DATE).getTextValue()).getMillis();
    } catch (Exception e) {
      System.err.println(getTableAttribute(DUMP_DATE).getTextValue());
      return getTableAttribute(DUMP_DATE).getLongValue();
    }
  }

  /**
   * Stored as text, which is the form the UTC parse in getDropDate expects.
   */
  public void setDropDate(String value) {
    setTableAttribute(DUMP_DATE, value);
  }

  /**
   * Returns the effective drop date. If not set, falls back to the begin date for full dumps,
   * the end date for date based deltas, and the drop date otherwise.
   */
  public long getEffectiveDropDate() {
    JsonNode node = getTableAttribute("effective_dropdate");
    if (node == null) {
      if (isFull()) {
        return getBeginDate();
      } else if (isDeltaDateBased()) {
        return getEndDate();
      } else {
        return getDropDate();
      }
    }
    return node.getLongValue();
  }

  /**
   * Sets the effective drop date
   */
  public SchemaAttributes setEffectiveDropDate(long value) {
    setTableAttribute("effective_dropdate", value);
    return this;
  }

  /**
   * Returns the full drop date, or the effective drop date if not set
   */
  public long getFullDropDate() {
    // Falls back through getEffectiveDropDate, so an unset full date ends at the begin, end or
    // drop date.
    JsonNode node = getTableAttribute("full_dropdate");
    if (node == null) {
      return getEffectiveDropDate();
    }
    return node.getLongValue();
  }

  public SchemaAttributes setFullDropDate(long value) {
    setTableAttribute("full_dropdate", value);
    return this;
  }

  public long getValidationHighWater() {
    // The count check runs first and loads mainNode, which the direct mainNode.has call below
    // depends on. No count, or a full dump, yields -1.
    if (getValidationCount() == -1 || isFull()) {
      return -1;
    } else if (mainNode.has("validation_high_water")) {
      return getTableAttribute("validation_high_water").getLongValue();
    } else {
      return getEndDate();
    }
  }

  public SchemaAttributes setValidationHighWater(long value) {
    setTableAttribute("validation_high_water", value);
    return this;
  }

  public long getValidationDropDate() {
    // Same rules as the high-water mark, but it falls back to the drop date instead of the end
    // date.
    if (getValidationCount() == -1 || isFull()) {
      return -1;
    } else if (mainNode.has("validation_drop_date")) {
      return getTableAttribute("validation_drop_date").getLongValue();
    } else {
      return getDropDate();
    }
  }

  public SchemaAttributes setValidationDropDate(long value) {
    setTableAttribute("validation_drop_date", value);
    return this;
  }

  /**
   * Parses text in the default time zone, unlike getDropDate, which uses UTC. setBeginDate stores
   * a number, for which getTextValue is null, so such values come back through the numeric
   * fallback.
   */
  public long getBeginDate() {
    try {
      DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMddHHmmss");
      return dtf.parseDateTime(getTableAttribute("begin_date").getTextValue()).getMillis();
    } catch (Exception e) {
      return getTableAttribute("begin_date").getLongValue();
    }
  }

  public SchemaAttributes setBeginDate(long value) {
    setTableAttribute("begin_date", value);
    return this;
  }

  /**
   * Same text-then-number rule as getBeginDate, also in the default time zone.
   */
  public long getEndDate() {
    try {
      DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMddHHmmss");
      return dtf.parseDateTime(getTableAttribute("end_date").getTextValue()).getMillis();
    } catch (Exception e) {
      return getTableAttribute("end_date").getLongValue();
    }
  }

  public SchemaAttributes setEndDate(long value) {
    setTableAttribute("end_date", value);
    return this;
  }

  /**
   * Returns -1 by default; the validation getters treat -1 as no count.
   */
  public long getValidationCount() {
    return getTableAttribute(TOTAL_RECORDS).getLongValue();
  }

  public SchemaAttributes setValidationCount(Long count) {
    setTableAttribute(TOTAL_RECORDS, count);
    return this;
  }
  
  public boolean isMerged() {
    //if null we assume was not merged
    return (getTableAttribute("isMerged") == null)? false : getTableAttribute("isMerged").getBooleanValue(); 
  }

  public TableType getTableType() {
    return TableType.valueOf(getTableAttribute("table_type").asText());
  }

  public void setTableType(TableType type) {
    setTableAttribute("table_type", type.toString());
  }

  /**
   * Without the property, returns a new node of defaults: empty instance and permission group,
   * zero dates, false flags and a record count of -1. Each call builds a separate node, so callers
   * may change it freely.
   */
  public static ObjectNode getTableJson(Schema schema) {
    String json = schema.getProp(ATTRIBUTES_JSON);
    if (json != null) {
      return getJson(json);
    }
    ObjectNode node = JsonNodeFactory.instance.objectNode();
    node.put("instance", "");
    node.put(DUMP_DATE, 0);
    node.put("isFull", false);

    node.put("begin_date", 0);
    node.put("end_date", 0);
    node.put(TOTAL_RECORDS, -1);

    node.put("isSharded", false);
    node.put("isSecured", false);
    node.put("permission_group", "");
    return node;
  }

  /**
   * Default field node: not delta, not a key, and a type taken from the field schema's source.type
   * property. When that property is absent, the type is null and isDeltaDateBased returns false.
   */
  public static ObjectNode getFieldJson(Field field) {
    String json = field.getProp(ATTRIBUTES_JSON);
    if (json != null) {
      return getJson(json);
    }
    ObjectNode ret = JsonNodeFactory.instance.objectNode();
    ret.put("delta", false);
    ret.put("pk", false);
    ret.put("type", field.schema().getProp("source.type"));
    return ret;
  }

  /**
   * Any parse failure is rethrown unchecked; JSON that is not an object fails the cast inside the
   * try and is wrapped the same way.
   */
  public static ObjectNode getJson(String json) {
    JsonFactory jf = new JsonFactory();
    try {
      JsonParser jp = jf.createJsonParser(json);
      ObjectMapper objMap = new ObjectMapper(jf);
      jp.setCodec(objMap);
      return (ObjectNode) jp.readValueAsTree();
    } catch (Exception e) {
      // if exception, something very bad is happening
      throw new RuntimeException(e);
    }
  }

  /**
   * The other object's getters apply their own fallbacks, so -1 values are copied when the other
   * table is full or has no count.
   */
  public SchemaAttributes addValidationCountMeta(SchemaAttributes other) {
    setTableAttribute(TOTAL_RECORDS, other.getValidationCount());
    setTableAttribute("validation_high_water", other.getValidationHighWater());
    setTableAttribute("validation_drop_date", other.getValidationDropDate());
    return this;
  }

  public boolean isSharded() {
    JsonNode node = getTableAttribute("isSharded");
    if (node != null) {
      // asBoolean converts non-boolean nodes, such as the text "true", instead of requiring a
      // boolean node.
      return node.asBoolean();
    }
    return false;
  }

  public void isSharded(boolean value) {
    setTableAttribute("isSharded", value);
  }

  public void setRealDbName(String value) {
    setTableAttribute("sharded_real_db_name", value);
  }

  public String getRealDbName() {
    JsonNode node = getTableAttribute("sharded_real_db_name");
    if (node != null) {
      return node.getTextValue();
    }
    // Without an explicit name, the schema namespace serves as the real database name.
    return schema.getNamespace();
  }

  public boolean isSecured() {
    JsonNode node = getTableAttribute("isSecured");
    if (node != null) {
      return node.asBoolean();
    }
    return false;
  }

  public void isSecured(boolean value) {
    setTableAttribute("isSecured", value);
  }

  public String getPermissionGroup() {
    JsonNode node = getTableAttribute("permission_group");
    if (node != null) {
      return node.getTextValue();
    }
    return null;
  }

  public void setPermissionGroup(String value) {
    setTableAttribute("permission_group", value);
  }

  /**
   * Returns null for an absent key, and most callers check for that; the first call initialises
   * mainNode from the schema.
   */
  public JsonNode getTableAttribute(String key) {
    if (mainNode == null) {
      mainNode = SchemaAttributes.getTableJson(schema);
    }
    return mainNode.get(key);
  }

  /**
   * The four table setters differ only in value type; each lazily loads mainNode and marks the
   * schema for rebuilding.
   */
  public void setTableAttribute(String key, String value) {
    if (mainNode == null) {
      mainNode = SchemaAttributes.getTableJson(schema);
    }
    mainNode.put(key, value);
    this.schemaAltered = true;
  }

  public void setTableAttribute(String key, Boolean value) {
    if (mainNode == null) {
      mainNode = SchemaAttributes.getTableJson(schema);
    }
    mainNode.put(key, value);
    this.schemaAltered = true;
  }

  public void setTableAttribute(String key, Long value) {
    if (mainNode == null) {
      mainNode = SchemaAttributes.getTableJson(schema);
    }
    mainNode.put(key, value);
    this.schemaAltered = true;
  }

  public void setTableAttribute(String key, Integer value) {
    if (mainNode == null) {
      mainNode = SchemaAttributes.getTableJson(schema);
    }
    mainNode.put(key, value);
    this.schemaAltered = true;
  }

  /**
   * Loads the field node on first use and stores the same node in both the map and the list, at
   * the field's schema position, so the by-name and by-position views stay in step.
   */
  public void setFieldAttribute(String field, String key, String value) {
    if (fieldNodes.get(field) == null) {
      Field fld = schema.getField(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(field, json);
      fieldNodesList.set(schema.getField(field).pos(), json);
    }
    ObjectNode json = fieldNodes.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  public void setFieldAttribute(String field, String key, Boolean value) {
    if (fieldNodes.get(field) == null) {
      Field fld = schema.getField(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(field, json);
      fieldNodesList.set(schema.getField(field).pos(), json);
    }
    ObjectNode json = fieldNodes.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  public void setFieldAttribute(String field, String key, Long value) {
    if (fieldNodes.get(field) == null) {
      Field fld = schema.getField(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(field, json);
      fieldNodesList.set(schema.getField(field).pos(), json);
    }
    ObjectNode json = fieldNodes.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  public void setFieldAttribute(String field, String key, Integer value) {
    if (fieldNodes.get(field) == null) {
      Field fld = schema.getField(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(field, json);
      fieldNodesList.set(schema.getField(field).pos(), json);
    }
    ObjectNode json = fieldNodes.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  /**
   * Position-based variant: it finds the name through the field list and keeps both caches filled
   * with the same node.
   */
  public void setFieldAttribute(int field, String key, String value) {
    if (fieldNodesList.get(field) == null) {
      Field fld = schema.getFields().get(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(fld.name(), json);
      fieldNodesList.set(field, json);
    }
    ObjectNode json = fieldNodesList.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  public void setFieldAttribute(int field, String key, Boolean value) {
    if (fieldNodesList.get(field) == null) {
      Field fld = schema.getFields().get(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(fld.name(), json);
      fieldNodesList.set(field, json);
    }
    ObjectNode json = fieldNodesList.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  public void setFieldAttribute(int field, String key, Long value) {
    if (fieldNodesList.get(field) == null) {
      Field fld = schema.getFields().get(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(fld.name(), json);
      fieldNodesList.set(field, json);
    }
    ObjectNode json = fieldNodesList.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  public void setFieldAttribute(int field, String key, Integer value) {
    if (fieldNodesList.get(field) == null) {
      Field fld = schema.getFields().get(field);
      ObjectNode json = getFieldJson(fld);
      fieldNodes.put(fld.name(), json);
      fieldNodesList.set(field, json);
    }
    ObjectNode json = fieldNodesList.get(field);
    json.put(key, value);
    schemaAltered = true;
  }

  /**
   * Rebuilds the record with the same name and namespace, writing the table JSON and the JSON for
   * every field, including a default for fields never touched. Cached nodes stay valid because
   * names and positions do not change.
   */
  private void updateSchema() {
    Schema newSchema =
        Schema.createRecord(schema.getName(), schema.getDoc(), schema.getNamespace(),
            schema.isError());
    if (mainNode != null) {
      newSchema.addProp(ATTRIBUTES_JSON, mainNode.toString());
    } else {
      newSchema.addProp(ATTRIBUTES_JSON, SchemaAttributes.getTableJson(schema).toString());
    }
    List<Field> newFlds = new ArrayList<Field>();
    for (Field fld : schema.getFields()) {
      Field newFld =
          new Field(fld.name(), fld.schema(), fld.doc(), fld.defaultValue(), fld.order());
      if (fieldNodes.get(fld.name()) != null) {
        newFld.addProp(ATTRIBUTES_JSON, fieldNodes.get(fld.name()).toString());
      } else {
        newFld.addProp(ATTRIBUTES_JSON, getFieldJson(fld).toString());
      }
      newFlds.add(newFld);
    }
    newSchema.setFields(newFlds);
    this.schema = newSchema;
    schemaAltered = false;
  }

  /**
   * Finds whether any record refers back to itself through fields, arrays, maps or unions.
   */
  public boolean containsRecursiveRecord() {
    Set<String> set = new HashSet<String>();
    return containsRecursiveRecord(this.schema, set);
  }

  /**
   * Tracks record names along the current path only, so a name seen again on that path means
   * recursion. Removing the name on exit lets the same record appear in sibling branches: record A
   * holding two B fields gives false, while A holding an array of A gives true.
   */
  protected boolean containsRecursiveRecord(Schema s, Set<String> definedRecordNames) {
    if (s.getType().equals(Type.RECORD)) {
      String name = s.getName();
      if (definedRecordNames.contains(name)) {
        return true;
      }
      definedRecordNames.add(s.getName());
      List<Schema.Field> fields = s.getFields();
      for (Schema.Field field : fields) {
        Schema fs = field.schema();
        if (containsRecursiveRecord(fs, definedRecordNames)) {
          return true;
        }
      }
      definedRecordNames.remove(s.getName());
      return false;
    } else if (s.getType().equals(Type.ARRAY)) {
      Schema fs = s.getElementType();
      return containsRecursiveRecord(fs, definedRecordNames);
    } else if (s.getType().equals(Type.MAP)) {
      Schema vs = s.getValueType();
      return containsRecursiveRecord(vs, definedRecordNames);
    } else if (s.getType().equals(Type.UNION)) {
      List<Schema> types = s.getTypes();
      for (Schema type : types) {
        if (containsRecursiveRecord(type, definedRecordNames)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Both hashCode and equals go through getSchema, so they flush pending edits, and equality
   * follows the rebuilt schema.
   */
  @Override
  public int hashCode() {
    return getSchema().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof SchemaAttributes) {
      return ((SchemaAttributes) obj).getSchema().equals(getSchema());
    } else {
      return false;
    }
  }
  
  /**
   * Returns the first non-null branch type of a union, so ["null", map] yields MAP; a non-union
   * returns its own type, and an all-null union returns UNION.
   */
  public static Type findRealType(Schema schema) {
    if (schema.getType().equals(Type.UNION)) {
      for (Schema s : schema.getTypes()) {
        if (!s.getType().equals(Type.NULL)) {
          return s.getType();
        }
      }
    }
    return schema.getType();
  }
}
