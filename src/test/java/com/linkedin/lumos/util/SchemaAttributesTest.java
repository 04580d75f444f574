/*
 * Tests SchemaAttributes by building Avro record schemas in memory, storing attribute JSON as an
 * ATTRIBUTES_JSON property on the record and on fields, then checking what the class reads,
 * defaults, edits and writes back. The record and field helpers build those schemas. writeAvro
 * lays out Avro container files in a temporary folder for the directory-based constructors. The
 * tests cover key and delta fields, table flags, dates and validation counts, round trips through
 * getSchema, comparison schemas, and recursive-record detection. Each test builds its own schemas,
 * so no test depends on another's state.
 */
package com.linkedin.lumos.util;

import static com.linkedin.lumos.util.SchemaAttributes.ATTRIBUTES_JSON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Field.Order;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaAttributesTest {

  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so the directory
   * tests never see each other's files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Builds a record in namespace "db"; JSON text is written with ' for ". */
  private static Schema record(String name, String tableJson, Field... fields) {
    // The namespace db is the value the tests expect getDbSchema and getRealDbName to return when
    // nothing else is stored.
    Schema schema = Schema.createRecord(name, null, "db", false);
    if (tableJson != null) {
      // Any apostrophe inside a JSON value would also be turned into a double quote, so values
      // must not contain one.
      schema.addProp(ATTRIBUTES_JSON, tableJson.replace('\'', '"'));
    }
    schema.setFields(Arrays.asList(fields));
    return schema;
  }

  private static Field field(String name, Schema type, String json) {
    // The null default gives the field no default value, and the null doc leaves it undocumented.
    Field fld = new Field(name, type, null, null);
    if (json != null) {
      fld.addProp(ATTRIBUTES_JSON, json.replace('\'', '"'));
    }
    return fld;
  }

  private static Field field(String name) {
    // These long fields carry no attribute JSON, so they exercise the class's per-field defaults.
    return field(name, Schema.create(Type.LONG), null);
  }

  private static List<String> names(Schema schema) {
    List<String> names = new ArrayList<String>();
    for (Field fld : schema.getFields()) {
      names.add(fld.name());
    }
    return names;
  }

  /**
   * Gives epoch milliseconds for a UTC wall-clock time, the form getDropDate is expected to return
   * for fourteen-digit text.
   */
  private static long utc(int y, int mo, int d, int h, int mi, int s) {
    return new DateTime(y, mo, d, h, mi, s, DateTimeZone.UTC).getMillis();
  }

  @Test
  public void readsStoredMetadataWithDefaults() {
    // The namespace ends in an underscore and digits. The assertion below expects getDbSchema to
    // return it without that suffix.
    Schema schema = Schema.createRecord("member", null, "contacts_12", false);
    schema.addProp(ATTRIBUTES_JSON, "{\"instance\":\"prod\"}");
    schema.setFields(Arrays.asList(field("id", Schema.create(Type.LONG), "{'pk':true,'delta':false}"),
        field("name"), field("operation")));
    SchemaAttributes attrs = new SchemaAttributes(schema);

    assertEquals("member", attrs.getTable());
    assertEquals("contacts", attrs.getDbSchema());
    assertEquals("prod", attrs.getInstance());
    assertNull(attrs.getTableAttribute("dumpdate"));
    // operation is the third field, so its position is 2. The bare schema below has no such field
    // and gives -1.
    assertEquals(2, attrs.getOpFieldPos());
    assertEquals(new HashSet<String>(Arrays.asList("id", "name", "operation")),
        attrs.getFieldNames());
    assertTrue(SchemaAttributes.getFieldJson(schema.getField("id")).get("pk").getBooleanValue());
    assertEquals(7, SchemaAttributes.getJson("{\"a\":7}").get("a").getIntValue());

    // Without stored JSON the defaults serve.
    Schema bare = record("plain", null, field("a"));
    // getTableJson supplies defaults when the record has no ATTRIBUTES_JSON property:
    // total_records -1 and dumpdate 0.
    assertEquals(-1, SchemaAttributes.getTableJson(bare).get("total_records").getLongValue());
    assertEquals(0, SchemaAttributes.getTableJson(bare).get("dumpdate").getLongValue());
    assertFalse(SchemaAttributes.getFieldJson(bare.getField("a")).get("delta").getBooleanValue());
    SchemaAttributes plain = new SchemaAttributes(bare);
    // With no stored attributes, the db schema is the namespace unchanged and the instance is
    // empty.
    assertEquals("db", plain.getDbSchema());
    assertEquals("", plain.getInstance());
    assertEquals(-1, plain.getOpFieldPos());
  }

  @Test
  public void malformedOrNonObjectJsonIsRethrownUnchecked() {
    // One truncated object and one JSON array must both fail. The cause check shows the parser's
    // exception is wrapped, not dropped.
    for (String json : new String[] {"{\"a\":", "[1, 2]"}) {
      try {
        SchemaAttributes.getJson(json);
        fail(json);
      } catch (RuntimeException e) {
        assertTrue(e.getCause() != null);
      }
    }
  }

  private void writeAvro(File file, String recordName) throws Exception {
    Schema schema = record(recordName, null, field("a"));
    // mkdirs creates the nested _delta directories, which the parent may not have yet.
    file.getParentFile().mkdirs();
    DataFileWriter<GenericRecord> writer =
        new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema));
    // Closing right after create leaves a container with a header and schema but no records, which
    // is all these tests read.
    writer.create(schema, file);
    writer.close();
  }

  @Test
  public void readsSchemaOfAvroDataInDirectory() throws Exception {
    File dir = tmp.newFolder("data");
    writeAvro(new File(dir, "part-0.avro"), "base");
    // Valid Avro content under a .txt name. The first assertion expects the table base, so this
    // file's schema is not the one read.
    writeAvro(new File(dir, "notes.txt"), "text");
    // Two numbered delta directories. With includeDelta, the expected table is newest, the one
    // written under directory 2.
    writeAvro(new File(dir, "_delta/1/part-0.avro"), "older");
    writeAvro(new File(dir, "_delta/2/part-0.avro"), "newest");
    Path path = new Path(dir.getAbsolutePath());

    assertEquals("base", new SchemaAttributes(path).getTable());
    assertEquals("newest", new SchemaAttributes(path, true).getTable());

    File noDelta = tmp.newFolder("nodelta");
    writeAvro(new File(noDelta, "part-0.avro"), "base");
    // With includeDelta but no _delta directory, the base data's schema is still read.
    assertEquals("base", new SchemaAttributes(new Path(noDelta.getAbsolutePath()), true).getTable());
  }

  /**
   * An empty folder gives no file to read, and the constructor fails on its array indexing.
   */
  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void directoryWithoutAvroFileThrows() throws Exception {
    new SchemaAttributes(new Path(tmp.newFolder("empty").getAbsolutePath()));
  }

  @Test
  public void keyAndDeltaFields() {
    SchemaAttributes attrs =
        new SchemaAttributes(record("t", null, field("a"), field("b"), field("c")));
    // No key flagged: every field is a key. No delta flagged: none.
    assertArrayEquals(new String[] {"a", "b", "c"}, attrs.getPrimaryKeyFields());
    // Positions follow the field order of the record, starting at 0.
    assertArrayEquals(new Integer[] {0, 1, 2}, attrs.getPrimaryKeyFieldsPos());
    assertNull(attrs.getDeltaField());
    assertEquals(-1, attrs.getDeltaFieldPos());
    assertFalse(attrs.isDeltaDateBased());

    attrs.setPrimaryKeyFields(Arrays.asList("a", "c"));
    // The second call replaces the first rather than adding to it, so only c stays flagged.
    attrs.setPrimaryKeyFields(Arrays.asList("c"));
    assertArrayEquals(new String[] {"c"}, attrs.getPrimaryKeyFields());
    assertArrayEquals(new Integer[] {2}, attrs.getPrimaryKeyFieldsPos());

    attrs.setDeltaFields(Arrays.asList("a"));
    // Delta fields are replaced the same way, leaving b alone at position 1.
    attrs.setDeltaFields(Arrays.asList("b"));
    assertArrayEquals(new String[] {"b"}, attrs.getDeltaFields());
    assertEquals("b", attrs.getDeltaField());
    assertEquals(1, attrs.getDeltaFieldPos());
    // Without a source type the delta field is not date based.
    assertFalse(attrs.isDeltaDateBased());

    // By position and by name the same field node is edited.
    attrs.setFieldAttribute(1, "type", "Timestamp");
    // A source type of Timestamp makes the delta field date based, and NUMBER on the same field
    // turns it back off.
    assertTrue(attrs.isDeltaDateBased());
    attrs.setFieldAttribute("b", "type", "NUMBER");
    assertFalse(attrs.isDeltaDateBased());
    // The keys are already explicit, so flagging a adds it, giving positions 0 and 2.
    attrs.setFieldAttribute("a", "pk", true);
    assertArrayEquals(new Integer[] {0, 2}, attrs.getPrimaryKeyFieldsPos());
  }

  @Test
  public void tableFlagsAndState() {
    // dumpdate 55 is also what getLumosProcessTime returns while no operation has been set.
    SchemaAttributes attrs = new SchemaAttributes(record("t", "{'dumpdate':55}", field("a")));
    assertFalse(attrs.isRepartitioned() || attrs.isQuickMaterialized() || attrs.isMerged()
        || attrs.isSharded() || attrs.isSecured());
    // With no stored real name, the namespace is returned.
    assertEquals("db", attrs.getRealDbName());
    assertNull(attrs.getPermissionGroup());
    assertEquals(SchemaAttributes.LumosOperation.UNSET, attrs.getLumosOperation());
    assertEquals(55, attrs.getLumosProcessTime());

    // These setters return the same instance, so calls can be chained.
    attrs.isFull(true).isRepartitioned(true).isQuickMaterialized(true);
    // The generic setter with the key isMerged changes the flag that isMerged() reads.
    attrs.setTableAttribute("isMerged", true);
    attrs.isSharded(true);
    attrs.isSecured(true);
    attrs.setRealDbName("contacts");
    attrs.setPermissionGroup("admins");
    attrs.setTableType(SchemaAttributes.TableType.APPEND_ONLY);
    // setLumosOperation stamps the process time from the clock, so the test brackets it between
    // before and a later reading.
    long before = System.currentTimeMillis();
    attrs.setLumosOperation(SchemaAttributes.LumosOperation.VSB);
    assertTrue(attrs.isFull() && attrs.isRepartitioned() && attrs.isQuickMaterialized()
        && attrs.isMerged() && attrs.isSharded() && attrs.isSecured());
    assertEquals("contacts", attrs.getRealDbName());
    assertEquals("admins", attrs.getPermissionGroup());
    assertEquals(SchemaAttributes.TableType.APPEND_ONLY, attrs.getTableType());
    assertEquals(SchemaAttributes.LumosOperation.VSB, attrs.getLumosOperation());
    assertTrue(attrs.getLumosProcessTime() >= before);
    assertTrue(attrs.getLumosProcessTime() <= System.currentTimeMillis());
  }

  @Test
  public void datesAndValidationCounts() {
    SchemaAttributes attrs = new SchemaAttributes(record("t", null, field("a")));
    assertEquals(0, attrs.getDropDate());
    // Fourteen-digit text is parsed as UTC year, month, day, hour, minute and second.
    attrs.setDropDate("20260102030405");
    assertEquals(utc(2026, 1, 2, 3, 4, 5), attrs.getDropDate());
    attrs.setBeginDate(100L).setEndDate(200L);
    assertEquals(100, attrs.getBeginDate());
    assertEquals(200, attrs.getEndDate());
    // Text begin and end dates are read in the default time zone.
    SchemaAttributes text = new SchemaAttributes(record("t",
        "{'begin_date':'20260101000000','end_date':'20260102000000','dumpdate':7,'isFull':false}",
        field("a")));
    assertEquals(new DateTime(2026, 1, 1, 0, 0).getMillis(), text.getBeginDate());
    assertEquals(new DateTime(2026, 1, 2, 0, 0).getMillis(), text.getEndDate());
    // A numeric dumpdate is returned unchanged.
    assertEquals(7, text.getDropDate());

    attrs.setValidationCount(10L);
    assertEquals(10, attrs.getValidationCount());
    // While the table is not full and the count is not -1, the high water falls back to the end
    // date 200 and the validation drop date to getDropDate.
    assertEquals(200, attrs.getValidationHighWater());
    assertEquals(attrs.getDropDate(), attrs.getValidationDropDate());
    attrs.setValidationHighWater(300).setValidationDropDate(400);
    assertEquals(300, attrs.getValidationHighWater());
    assertEquals(400, attrs.getValidationDropDate());
    attrs.isFull(true);
    // Marking the table full makes both fallbacks -1, even though 300 and 400 were stored.
    assertEquals(-1, attrs.getValidationHighWater());
    assertEquals(-1, attrs.getValidationDropDate());
    // A validation count of -1 has the same effect as full.
    attrs.isFull(false).setValidationCount(-1L);
    assertEquals(-1, attrs.getValidationHighWater());
    assertEquals(-1, attrs.getValidationDropDate());

    // The other's fallbacks are stored here as numbers.
    text.setValidationCount(5L);
    // Copies count 5 along with the other's end date and drop date. Setting text's end date
    // afterwards leaves the copied high water unchanged.
    attrs.addValidationCountMeta(text);
    text.setEndDate(1L);
    assertEquals(5, attrs.getValidationCount());
    assertEquals(new DateTime(2026, 1, 2, 0, 0).getMillis(), attrs.getValidationHighWater());
    assertEquals(7, attrs.getValidationDropDate());
  }

  @Test
  public void effectiveAndFullDropDateFallbacks() {
    // With delta not date based the effective drop date is dumpdate 1. A DATE delta gives end_date
    // 3 while not full and begin_date 2 once full.
    SchemaAttributes attrs = new SchemaAttributes(record("t",
        "{'dumpdate':1,'begin_date':2,'end_date':3,'isFull':false}", field("a"), field("b")));
    assertEquals(1, attrs.getEffectiveDropDate());
    attrs.setDeltaFields(Arrays.asList("b"));
    attrs.setFieldAttribute("b", "type", "DATE");
    assertEquals(3, attrs.getEffectiveDropDate());
    attrs.isFull(true);
    assertEquals(2, attrs.getEffectiveDropDate());
    assertEquals(2, attrs.getFullDropDate());
    // An explicit effective drop date overrides those fallbacks. getFullDropDate also returns it
    // until setFullDropDate stores its own value.
    attrs.setEffectiveDropDate(4);
    assertEquals(4, attrs.getEffectiveDropDate());
    assertEquals(4, attrs.getFullDropDate());
    attrs.setFullDropDate(5);
    assertEquals(5, attrs.getFullDropDate());
  }

  @Test
  public void getSchemaWritesMetadataBack() {
    Schema original = record("t", null, field("a"), field("b"));
    SchemaAttributes attrs = new SchemaAttributes(original);
    SchemaAttributes same = new SchemaAttributes(original);
    // Two objects built from one schema compare equal until one of them is edited.
    assertEquals(attrs, same);
    attrs.setPrimaryKeyFields(Arrays.asList("b"));
    attrs.setDropDate("20260101000000");
    assertNotEquals(attrs, same);

    // getSchema writes the edits back into the JSON properties and keeps the drop date as the text
    // it was given.
    Schema written = attrs.getSchema();
    assertEquals("20260101000000",
        SchemaAttributes.getJson(written.getProp(ATTRIBUTES_JSON)).get("dumpdate").getTextValue());
    // Field a is written with pk false once b is the only key.
    assertFalse(SchemaAttributes.getJson(written.getField("a").getProp(ATTRIBUTES_JSON))
        .get("pk").getBooleanValue());
    // Reading the written schema back gives the same key and the parsed drop date.
    SchemaAttributes reread = new SchemaAttributes(written);
    assertArrayEquals(new String[] {"b"}, reread.getPrimaryKeyFields());
    assertEquals(utc(2026, 1, 1, 0, 0, 0), reread.getDropDate());

    // Edits after a rebuild still reach the schema.
    same.setPrimaryKeyFields(Arrays.asList("b"));
    same.setDropDate("20260101000000");
    // The same edits on the second object make them equal again, with equal hash codes.
    assertEquals(attrs, same);
    assertEquals(attrs.hashCode(), same.hashCode());
    attrs.setDropDate("20270101000000");
    assertNotEquals(attrs, same);
    assertEquals(attrs, new SchemaAttributes(attrs.getSchema()));
  }

  private static Order order(Schema schema, String field) {
    return schema.getField(field).order();
  }

  @Test
  public void comparisonSchemas() {
    Schema inner = record("inner", null, field("x"), field("y"));
    Schema map = Schema.createMap(Schema.create(Type.STRING));
    Schema nullableMap = Schema.createUnion(Arrays.asList(Schema.create(Type.NULL), map));
    // ts is the date-based delta, id and mapKey are keys, and the remaining fields are neither.
    SchemaAttributes attrs = new SchemaAttributes(record("t", "{'isFull':false}",
        field("ts", Schema.create(Type.LONG), "{'pk':false,'delta':true,'type':'TIMESTAMP'}"),
        field("id", Schema.create(Type.LONG), "{'pk':true,'delta':false}"),
        field("props", map, null), field("tags", nullableMap, null),
        field("nested", inner, null), field("mapKey", map, "{'pk':true,'delta':false}")));

    // Keys sort ASCENDING, while non-keys and the delta are IGNORE. Maps become strings, inside
    // unions too. Nested records are copied under a _comp name with all fields ASCENDING, and the
    // table JSON is kept.
    Schema comp = attrs.getComparisonSchema();
    assertEquals("t_comp", comp.getName());
    assertEquals(Order.IGNORE, order(comp, "ts"));
    assertEquals(Order.ASCENDING, order(comp, "id"));
    assertEquals(Order.IGNORE, order(comp, "props"));
    assertEquals(Type.STRING, comp.getField("props").schema().getType());
    assertEquals(Type.STRING, comp.getField("tags").schema().getTypes().get(1).getType());
    assertEquals(Order.IGNORE, order(comp, "nested"));
    Schema nested = comp.getField("nested").schema();
    assertEquals("inner_comp", nested.getName());
    assertEquals(Order.ASCENDING, order(nested, "x"));
    assertEquals(Order.ASCENDING, order(nested, "y"));
    // A map flagged as a key stays ASCENDING.
    assertEquals(Order.ASCENDING, order(comp, "mapKey"));
    assertEquals("{\"isFull\":false}", comp.getProp(ATTRIBUTES_JSON));

    // With useDelta the delta sorts DESCENDING. Adding false as the second argument makes it
    // ASCENDING.
    assertEquals(Order.DESCENDING, order(attrs.getComparisonSchema(true), "ts"));
    assertEquals(Order.ASCENDING, order(attrs.getComparisonSchema(true, false), "ts"));
    // Building from a comparison schema does not add a second _comp suffix.
    assertEquals("t_comp", new SchemaAttributes(comp).getComparisonSchema().getName());

    // The truncated schema keeps the keys, then the delta last.
    Schema truncated = attrs.getComparisonSchemaTruncated(true);
    assertEquals("t_comp_truncated", truncated.getName());
    // Keys appear in field order with the delta last, and all other fields are dropped.
    assertEquals(Arrays.asList("id", "mapKey", "ts"), names(truncated));
    assertEquals(Order.DESCENDING, order(truncated, "ts"));
    assertEquals(Type.STRING, truncated.getField("mapKey").schema().getType());
    // Without useDelta the delta field is still kept last, but ignored.
    assertEquals(Order.IGNORE, order(attrs.getComparisonSchemaTruncated(), "ts"));
    attrs.setPrimaryKeyFields(Arrays.asList("ts", "id"));
    // Once ts is also a key, the truncated schema lists it only once, after id.
    assertEquals(Arrays.asList("id", "ts"), names(attrs.getComparisonSchemaTruncated(true, false)));

    // No stored JSON and no key flagged: every field is an ascending key.
    Schema plain = new SchemaAttributes(record("t", null, field("a"), field("b")))
        .getComparisonSchemaTruncated();
    assertEquals("t_comp_truncated", plain.getName());
    assertEquals(Arrays.asList("a", "b"), names(plain));
    assertEquals(Order.ASCENDING, order(plain, "a"));
    assertEquals(Order.ASCENDING, order(plain, "b"));
  }

  @Test
  public void recursiveRecordsAndUnionTypes() {
    // node refers to itself through a nullable union, a cycle that containsRecursiveRecord
    // reports.
    Schema node = Schema.createRecord("node", null, "db", false);
    Schema nullableNode = Schema.createUnion(Arrays.asList(Schema.create(Type.NULL), node));
    node.setFields(Arrays.asList(field("next", nullableNode, null)));
    assertTrue(new SchemaAttributes(node).containsRecursiveRecord());
    // list reaches a record through an array without a cycle, and is used in the negative case
    // below.
    Schema list = record("list", null,
        field("items", Schema.createArray(record("item", null, field("x"))), null));
    // A recursive record reached as a map value still counts.
    assertTrue(new SchemaAttributes(record("holder", null,
        field("m", Schema.createMap(node), null))).containsRecursiveRecord());

    Schema leaf = record("leaf", null, field("x"));
    // leaf is used twice as siblings. Repeating a record without a cycle is not recursion.
    assertFalse(new SchemaAttributes(record("pair", null, field("b", leaf, null),
        field("c", leaf, null), field("l", list, null))).containsRecursiveRecord());

    // findRealType looks past null in a union. A plain type comes back unchanged, and a union of
    // null alone stays UNION.
    assertEquals(Type.MAP, SchemaAttributes.findRealType(
        Schema.createUnion(Arrays.asList(Schema.create(Type.NULL), Schema.createMap(leaf)))));
    assertEquals(Type.STRING, SchemaAttributes.findRealType(Schema.create(Type.STRING)));
    assertEquals(Type.UNION, SchemaAttributes.findRealType(
        Schema.createUnion(Collections.singletonList(Schema.create(Type.NULL)))));
  }
}
