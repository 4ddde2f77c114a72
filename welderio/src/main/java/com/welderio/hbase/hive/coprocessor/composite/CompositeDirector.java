/*
 * Container step that runs its child steps in the order they were added, each operation()
 * finishing before the next starts; an exception from one child stops the remaining ones.
 */
package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeDirector extends AbstractComposite {

	private static final Logger logger = LoggerFactory.getLogger(CompositeDirector.class);

	private List<AbstractComposite> compositeLists = new ArrayList<AbstractComposite>();

	public CompositeDirector(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean,
			ResultBean resultBean, Scan scan) {
		super(environment, criteriaBean, resultBean, scan);
	}

	/**
	 * Overrides the leaf add, which throws, so only this container collects children; the same
	 * composite added twice runs twice.
	 */
	public void add(AbstractComposite composite) {
		logger.info("Add Composite: " + composite.getClass().getName());
		compositeLists.add(composite);
	};

	public void operation() {
		Iterator<AbstractComposite> iterator = compositeLists.iterator();
		while (iterator.hasNext()) {
			AbstractComposite composite = iterator.next();
			composite.operation();
		}
	}
}
