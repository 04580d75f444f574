/*
 * Builds SchemaAttributes from either a parsed .avsc file or the Avro data in a directory, then
 * prints each derived attribute, ending with the comparison schema and its truncated form as
 * indented JSON. For a directory, a second argument of --delta passes includeDelta as true to the
 * directory constructor.
 */
import java.io.File;
import java.util.Arrays;

import org.apache.avro.Schema;
import org.apache.hadoop.fs.Path;

import com.linkedin.lumos.util.SchemaAttributes;

/**
 * Prints the metadata that SchemaAttributes reads from an .avsc schema file, or from the Avro data
 * files in a directory. Usage: SchemaAttributesExample (file.avsc | data-dir [--delta])
 */
public class SchemaAttributesExample {

  public static void main(String[] args) throws Exception {
    // Exits with status 1 before args[0] is read, so an empty argument list never reaches the
    // indexing below.
    if (args.length == 0) {
      System.err.println("usage: SchemaAttributesExample (file.avsc | data-dir [--delta])");
      System.exit(1);
    }
    File input = new File(args[0]);
    SchemaAttributes attrs;
    if (input.isDirectory()) {
      // Any second argument other than exactly --delta leaves includeDelta false.
      boolean includeDelta = args.length > 1 && args[1].equals("--delta");
      attrs = new SchemaAttributes(new Path(input.getAbsolutePath()), includeDelta);
    } else {
      // If the path is not a directory and does not hold a parseable schema, the parser throws and
      // main lets the exception propagate.
      attrs = new SchemaAttributes(new Schema.Parser().parse(input));
    }
    System.out.println("table: " + attrs.getTable());
    System.out.println("db schema: " + attrs.getDbSchema());
    System.out.println("primary keys: " + Arrays.toString(attrs.getPrimaryKeyFields()));
    System.out.println("delta field: " + attrs.getDeltaField());
    System.out.println("delta date based: " + attrs.isDeltaDateBased());
    System.out.println("drop date: " + attrs.getDropDate());
    System.out.println("effective drop date: " + attrs.getEffectiveDropDate());
    System.out.println("validation count: " + attrs.getValidationCount());
    System.out.println("validation high water: " + attrs.getValidationHighWater());
    System.out.println("operation: " + attrs.getLumosOperation());
    // Passing true lets the delta field take part in the ordering. The test expects it to sort
    // DESCENDING instead of IGNORE.
    System.out.println("comparison schema: " + attrs.getComparisonSchema(true).toString(true));
    System.out.println(
        "truncated comparison schema: " + attrs.getComparisonSchemaTruncated(true).toString(true));
  }
}
