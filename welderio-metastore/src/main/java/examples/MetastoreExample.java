/*
 * Walks the column meta table and the task queue for one table, on the cluster named in the given
 * client configuration file. It first creates the meta table if needed, then puts the columns
 * given as arguments. It prints them and deletes the first one, then drops all of the table's
 * columns. Next it puts a task, changes its status and index columns, prints it and drops it. Last
 * it drops the meta table, so each run starts from nothing.
 */
package examples;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbase.metastore.bean.WeldeRioTaskQueueBean;
import com.welderio.hbase.metastore.service.WeldeRioMetaService;
import com.welderio.hbase.metastore.service.WeldeRioTaskQueueService;
import com.welderio.hbaseclient.core.Connection;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * The metastore as its caller uses it, against the cluster in the launcher's configuration file.
 * Usage: MetastoreExample <client configuration file> <table> <family:qualifier:datatype>...
 */
public class MetastoreExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: MetastoreExample <client configuration file> <table> <family:qualifier:datatype>...");
			System.exit(2);
		}
		Configuration conf = HBaseConfiguration.create();
		conf.addResource(new Path(args[0]));
		Connection conn = new Connection(conf);
		String table = args[1];

		// column meta table
		WeldeRioMetaService meta = new WeldeRioMetaService();
		if (!meta.IsHBaseMetaTableExist(conn)) {
			meta.createHBaseMetaTable(conn);
		}
		List<RowDataBean> columns = new ArrayList<RowDataBean>();
		for (int i = 2; i < args.length; i++) {
			// Each argument must have three parts, family:qualifier:datatype, or c[2] is out of
			// bounds. Row key and value stay empty.
			String[] c = args[i].split(":");
			columns.add(new RowDataBean("", c[0], c[1], "", c[2]));
		}
		meta.putData(conn, table, columns);
		printColumns("put", table, meta.LoadData(conn, table));
		// Only the first column is deleted; the table still counts as having data until dropData.
		meta.deleteData(conn, table, columns.subList(0, 1));
		printColumns("after deleting " + columns.get(0).getQualifier(), table, meta.LoadData(conn, table));
		meta.dropData(conn, table);
		System.out.println("columns of " + table + " after dropData: " + meta.LoadData(conn, table).size()
				+ ", IsDataExist " + meta.IsDataExist(conn, table));

		// task queue
		WeldeRioTaskQueueService tasks = new WeldeRioTaskQueueService();
		// Bean fields in order: table, status, job id, file path, index columns.
		tasks.putData(conn, new WeldeRioTaskQueueBean(table, WeldeRioTaskQueueBean.StatusProcess, "job_1",
				"/data/" + table + ".csv", ""));
		System.out.println("task: " + tasks.LoadData(conn, table));
		// Only the status is written, so the blank job id and path do not erase the stored ones.
		tasks.changeTaskStatus(conn, new WeldeRioTaskQueueBean(table, WeldeRioTaskQueueBean.StatusComplete, "", "", ""));
		List<String> indexColumns = new ArrayList<String>();
		for (RowDataBean c : columns) {
			indexColumns.add(c.getQualifier());
		}
		// The qualifiers joined with commas, for example "name,city", become the task's index
		// columns.
		tasks.changeTaskIndexColumns(conn, new WeldeRioTaskQueueBean(table, "", "", "", join(indexColumns)));
		System.out.println("task: " + tasks.LoadData(conn, table) + ", status " + tasks.getTaskStatus(conn, table)
				+ ", index columns " + tasks.getTaskIndexColumns(conn, table));
		tasks.dropData(conn, table);
		System.out.println("task after dropData: IsDataExist " + tasks.IsDataExist(conn, table) + ", status \""
				+ tasks.getTaskStatus(conn, table) + "\"");

		// Dropped at the end, so the next run's IsHBaseMetaTableExist check creates it again.
		meta.dropHBaseMetaTable(conn);
	}

	private static void printColumns(String title, String table, List<RowDataBean> columns) {
		System.out.println("columns of " + table + " (" + title + "):");
		for (RowDataBean c : columns) {
			System.out.println("  " + c.getColumnFamily() + ":" + c.getQualifier() + " " + c.getDatatype());
		}
	}

	/**
	 * Puts a comma before each element but the first, so ["name","city"] gives "name,city".
	 */
	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(sb.length() == 0 ? "" : ",").append(s);
		}
		return sb.toString();
	}
}
