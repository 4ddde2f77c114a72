package examples;

import com.welderio.hbase.coprocessor.WelderioAggregationClient;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Prints the aggregates of one column of a table through WelderioAggregationClient, against the
 * client configuration file HostLauncher writes. With a datatype (SHORT, INTEGER, FLOAT, LONG,
 * DOUBLE, STRING) the values are decoded by that type, else parsed as decimal text.
 */
public class AggregateExample {

	public static void main(String[] args) throws Throwable {
		if (args.length < 3) {
			System.err.println("usage: AggregateExample <client configuration file> <table> <family:qualifier> [datatype]");
			System.exit(2);
		}
		Configuration conf = HBaseConfiguration.create();
		conf.addResource(new Path(args[0]));
		String table = args[1];
		String[] column = args[2].split(":");
		Scan scan = new Scan();
		scan.addColumn(Bytes.toBytes(column[0]), Bytes.toBytes(column[1]));

		WelderioAggregationClient client = new WelderioAggregationClient(conf);
		System.out.println("rowCount = " + client.rowCount(table, scan));
		if (args.length > 3) {
			String datatype = args[3];
			System.out.println("sum(" + datatype + ") = " + client.sum(table, scan, datatype));
			System.out.println("max(" + datatype + ") = " + client.max(table, scan, datatype));
			System.out.println("min(" + datatype + ") = " + client.min(table, scan, datatype));
			System.out.println("avg(" + datatype + ") = " + client.avg(table, scan, datatype));
			System.out.println("std(" + datatype + ") = " + client.std(table, scan, datatype));
		} else {
			System.out.println("sum = " + client.sum(table, scan));
			System.out.println("max = " + client.max(table, scan));
			System.out.println("min = " + client.min(table, scan));
			System.out.println("avg = " + client.avg(table, scan));
			System.out.println("std = " + client.std(table, scan));
		}
	}
}
