/*
 * Converts query rows between two forms: a map from row key to a list of HareCell objects, and
 * protobuf DataBlockProto messages, one message per row. Each cell becomes a HareCellProto whose
 * Type enum names the kind of cell and whose extension fields carry its values. CombinationCell
 * nests further cells and is handled recursively. An instance works in one direction only: the map
 * constructor prepares encode, and the list constructor prepares decode, and each method uses the
 * fields only its own constructor sets. For the ten cell kinds handled, encode followed by decode
 * gives back the same keys with cells of the same kinds, and a null max, min or value survives as
 * an absent extension.
 */
package com.welderio.hbase.coprocessor.rpc;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.AvgCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.CombinationCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.CombinationCellProto.GenericsHolderProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.CombinationCellProto.GenericsHolderProto.CombinationProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.CombinationCellProto.GenericsHolderProto.GenericsType;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.CountCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.DataBlockProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.DistinctCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.HareCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.HareCellProto.Type;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.MaxCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.MinCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.SumCellProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.ValueCellByteArrayProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.ValueCellNumberProto;
import com.welderio.hadoop.rpc.protos.HareDeliverBlockProtos.ValueCellStringProto;
import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.hive.coprocessor.cell.AvgCell;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellByteArray;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DataBlockTransfer {

    /**
     * Reused for every row by encode; only the map constructor sets it.
     */
    private HareDeliverBlockProtos.DataBlockProto.Builder dataBlockBuilder;

    /**
     * Tells the parser which extension fields to read; only the list constructor creates it, and
     * decode fills it.
     */
    private ExtensionRegistry extensionRegistry = null;

    /**
     * Input of encode; decode replaces it with a new HashMap of the decoded rows.
     */
    private Map<String, List<HareCell>> rows;

    /**
     * Input of decode; encode replaces it with a new list.
     */
    private List<DataBlockProto> dataBlocks;

    public DataBlockTransfer(Map<String, List<HareCell>> rows) {
        this.rows = rows;
        dataBlockBuilder = DataBlockProto.newBuilder();
    }

    public DataBlockTransfer(List<DataBlockProto> dataBlocks) {
        this.extensionRegistry = ExtensionRegistry.newInstance();
        this.dataBlocks = dataBlocks;
    }

    /**
     * Deserialize DataBlockProto to Map<String, List<HareCell>>
     *
     * @return
     * @throws InvalidProtocolBufferException
     */
    public Map<String, List<HareCell>> decode() throws InvalidProtocolBufferException {
        // Every extension read in deStructHareCell must be registered before parsing. Otherwise
        // the re-parse there would leave those bytes as unknown fields, and getExtension would
        // return only defaults.
        extensionRegistry.add(HareDeliverBlockProtos.SumCellProto.sum);
        extensionRegistry.add(HareDeliverBlockProtos.DistinctCellProto.distincts);
        extensionRegistry.add(HareDeliverBlockProtos.AvgCellProto.sum);
        extensionRegistry.add(HareDeliverBlockProtos.AvgCellProto.count);
        extensionRegistry.add(HareDeliverBlockProtos.CountCellProto.count);
        extensionRegistry.add(HareDeliverBlockProtos.MaxCellProto.max);
        extensionRegistry.add(HareDeliverBlockProtos.MinCellProto.min);
        extensionRegistry.add(HareDeliverBlockProtos.ValueCellByteArrayProto.bvalue);
        extensionRegistry.add(HareDeliverBlockProtos.ValueCellNumberProto.nvalue);
        extensionRegistry.add(HareDeliverBlockProtos.ValueCellStringProto.svalue);
        extensionRegistry.add(HareDeliverBlockProtos.CombinationCellProto.finish);
        extensionRegistry.add(HareDeliverBlockProtos.CombinationCellProto.temp);

        // A HashMap keeps no order, so the decoded rows do not follow the order of the blocks, and
        // a key seen twice keeps the later block's cells.
        rows = new HashMap<String, List<HareCell>>(dataBlocks.size());

        for (DataBlockProto dataBlockProto : dataBlocks) {
            rows.put(dataBlockProto.getKey(), deStructHareCell(dataBlockProto.getCellsList()));
        }

        return rows;
    }

    /**
     * Serialize Map<String, List<HareCell>> to HareDeliverBlockProtos.DataBlockProto.
     *
     * @return
     */
    public List<DataBlockProto> encode() {
        // One DataBlockProto per row, built in the iteration order of the rows map.
        dataBlocks = new ArrayList<DataBlockProto>();
        Set<Entry<String, List<HareCell>>> entrySet = rows.entrySet();

        for (Entry<String, List<HareCell>> row : entrySet) {
            // addAllCells appends, so without this clear each block would also carry the cells of
            // every row before it.
            dataBlockBuilder.clear();
            dataBlockBuilder.setKey(row.getKey());
            dataBlockBuilder.addAllCells(buildHareCell(row.getValue()));
            DataBlockProto dataBlockProto = dataBlockBuilder.build();
            dataBlocks.add(dataBlockProto);
        }// end for

        return dataBlocks;
    }

    /**
     * Deserialize List< HareCellProto > to List<HareCell>.
     *
     * @param cells
     * @return
     * @throws InvalidProtocolBufferException
     */
    private List<HareCell> deStructHareCell(List<HareCellProto> cells) throws InvalidProtocolBufferException {

        // Converts each proto cell back into the matching HareCell subclass, keeping the input
        // order.
        List<HareCell> hareCells = new ArrayList<HareCell>(cells.size());
        Type type = null;
        for (HareCellProto hareCellProto : cells) {

            type = hareCellProto.getType();
            // The received cells were parsed without this registry, so their extensions sit as
            // unknown fields. Serializing and parsing again with the registry makes them readable
            // through getExtension. The type is a normal field, so it is read from the original.
            HareCellProto cell = HareCellProto.parseFrom(hareCellProto.toByteArray(), extensionRegistry);

            // A type that matches none of these branches adds no cell, so the returned list can be
            // shorter than the input.
            if (type.equals(Type.SUM)) {
                SumCell sumCell = new SumCell();
                // SUM, AVG and COUNT read their extensions without a presence check, so a missing
                // one yields the protobuf default value.
                sumCell.setSum(cell.getExtension(SumCellProto.sum));
                hareCells.add(sumCell);
            } else if (type.equals(Type.AVG)) {
                AvgCell avgCell = new AvgCell();
                avgCell.setSum(cell.getExtension(AvgCellProto.sum));
                avgCell.setCount(cell.getExtension(AvgCellProto.count));
                hareCells.add(avgCell);
            } else if (type.equals(Type.COUNT)) {
                CountCell countCell = new CountCell();
                countCell.setCount(cell.getExtension(CountCellProto.count));
                hareCells.add(countCell);
            } else if (type.equals(Type.DISTINCT)) {
                DistinctCell distinctCell = new DistinctCell();
                // The repeated extension comes back as a list holding every distinct value sent.
                distinctCell.setDistinctValues(cell.getExtension(DistinctCellProto.distincts));
                hareCells.add(distinctCell);
            } else if (type.equals(Type.MAX)) {
                MaxCell maxCell = new MaxCell();
                // Absence maps back to null, mirroring buildHareCell, which leaves the extension
                // unset for a null max; the MIN and value branches below follow the same rule.
                maxCell.setMax(cell.hasExtension(MaxCellProto.max) ? cell.getExtension(MaxCellProto.max) : null);
                hareCells.add(maxCell);
            } else if (type.equals(Type.MIN)) {
                MinCell minCell = new MinCell();
                minCell.setMin(cell.hasExtension(MinCellProto.min) ? cell.getExtension(MinCellProto.min) : null);
                hareCells.add(minCell);
            } else if (type.equals(Type.V_BYTE)) {
                ValueCellByteArray vCell = new ValueCellByteArray();
                vCell.setValue(cell.hasExtension(ValueCellByteArrayProto.bvalue) ?
                        cell.getExtension(ValueCellByteArrayProto.bvalue) : null);
                hareCells.add(vCell);
            } else if (type.equals(Type.V_NUMBER)) {
                ValueCellNumber nCell = new ValueCellNumber();
                nCell.setValue(cell.hasExtension(ValueCellNumberProto.nvalue) ?
                        cell.getExtension(ValueCellNumberProto.nvalue) : null);
                hareCells.add(nCell);
            } else if (type.equals(Type.V_STRING)) {
                ValueCellString sCell = new ValueCellString();
                sCell.setValue(cell.hasExtension(ValueCellStringProto.svalue) ?
                        cell.getExtension(ValueCellStringProto.svalue) : null);
                hareCells.add(sCell);
            } else if (type.equals(Type.COMBIN)) {

                CombinationCell combinCell = new CombinationCell();
                List temp = new ArrayList();
                combinCell.setFinish(cell.getExtension(CombinationCellProto.finish));
                // The repeated temp extension holds one GenericsHolderProto per item, in the order
                // buildHareCell wrote them.
                List<GenericsHolderProto> genericsHolders = cell.getExtension(CombinationCellProto.temp);

                for (GenericsHolderProto genericsHolder : genericsHolders) {

                    // A holder is either a plain string or, for any other type, a nested
                    // combination whose cells this same method decodes recursively.
                    if (genericsHolder.getType().equals(GenericsType.STRING)) {
                        temp.add(genericsHolder.getStrElm());
                    } else {
                        CombinationProto combinElm = genericsHolder.getCombinElm();
                        CombinationBean combinBean = new CombinationBean();
                        combinBean.setColumns(combinElm.getColumn());
                        // Copies the function names into a new ArrayList subclass filled by an
                        // instance initializer.
                        combinBean.setFunction(new ArrayList<String>() {
                            {
                                addAll(combinElm.getFunctionList());
                            }
                        });
                        combinBean.setCells(deStructHareCell(combinElm.getCellsList()));
                        temp.add(combinBean);
                    }

                }// end for

                // temp is a raw list that mixes String and CombinationBean items in the order they
                // were sent.
                combinCell.setTemp(temp);
                hareCells.add(combinCell);
            }

        }// end for

        return hareCells;
    }

    /**
     * Serialize List<HareCell> to List<HareCellProto>.
     *
     * @param cells
     * @return
     */
    private List<HareCellProto> buildHareCell(List<HareCell> cells) {
        // The builders are local to each call, so the recursive call for nested cells does not
        // disturb the ones in use here.
        HareDeliverBlockProtos.HareCellProto.Builder hareCellBuilder = HareDeliverBlockProtos.HareCellProto.newBuilder();
        GenericsHolderProto.Builder genericsHolderBuilder = CombinationCellProto.GenericsHolderProto.newBuilder();
        GenericsHolderProto.CombinationProto.Builder combinationBuilder = CombinationCellProto.GenericsHolderProto.CombinationProto.newBuilder();
        List<HareCellProto> hareCellProtos = new ArrayList<HareCellProto>();

        for (HareCell cell : cells) {

            // The builder is reused, so clearing drops the type and extensions of the previous
            // cell. Without it, a combination's repeated temp entries would pile up from one cell
            // to the next.
            hareCellBuilder.clear();
            // Each branch sets the Type that deStructHareCell dispatches on and writes only the
            // extensions that the matching decode branch reads back.
            if (cell instanceof SumCell) {
                SumCell sumCell = (SumCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.SUM);
                hareCellBuilder.setExtension(SumCellProto.sum, sumCell.getSum());
            } else if (cell instanceof MaxCell) {
                MaxCell maxCell = (MaxCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.MAX);
                // An empty cell (no value yet) is null and leaves the extension unset.
                if (null != maxCell.getMax()) {
                    hareCellBuilder.setExtension(MaxCellProto.max, maxCell.getMax());
                }
            } else if (cell instanceof AvgCell) {
                AvgCell avgCell = (AvgCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.AVG);
                hareCellBuilder.setExtension(AvgCellProto.sum, avgCell.getSum());
                hareCellBuilder.setExtension(AvgCellProto.count, avgCell.getCount());
            } else if (cell instanceof DistinctCell) {
                DistinctCell distinctCell = (DistinctCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.DISTINCT);
                hareCellBuilder.setExtension(DistinctCellProto.distincts, distinctCell.getDistinctValues());
            } else if (cell instanceof CountCell) {
                CountCell countCell = (CountCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.COUNT);
                hareCellBuilder.setExtension(CountCellProto.count, countCell.getCount());
            } else if (cell instanceof MinCell) {
                MinCell minCell = (MinCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.MIN);
                // As with MAX, a null min is encoded by leaving the extension out; the value cells
                // below do the same.
                if (null != minCell.getMin()) {
                    hareCellBuilder.setExtension(MinCellProto.min, minCell.getMin());
                }
            } else if (cell instanceof ValueCellByteArray) {
                ValueCellByteArray byteCell = (ValueCellByteArray) cell;
                hareCellBuilder.setType(HareCellProto.Type.V_BYTE);
                if (null != byteCell.getValue()) {
                    hareCellBuilder.setExtension(ValueCellByteArrayProto.bvalue, byteCell.getValue());
                }
            } else if (cell instanceof ValueCellNumber) {
                ValueCellNumber numCell = (ValueCellNumber) cell;
                hareCellBuilder.setType(HareCellProto.Type.V_NUMBER);
                if (null != numCell.getValue()) {
                    hareCellBuilder.setExtension(ValueCellNumberProto.nvalue, numCell.getValue());
                }
            } else if (cell instanceof ValueCellString) {
                ValueCellString strCell = (ValueCellString) cell;
                hareCellBuilder.setType(HareCellProto.Type.V_STRING);
                if (null != strCell.getValue()) {
                    hareCellBuilder.setExtension(ValueCellStringProto.svalue, strCell.getValue());
                }
            } else if (cell instanceof CombinationCell) {
                CombinationCell combinCell = (CombinationCell) cell;
                hareCellBuilder.setType(HareCellProto.Type.COMBIN);

                // temp may hold only CombinationBean or String items; anything else fails the
                // String cast below.
                List temp = combinCell.getTemp();
                Object item = null;
                for (int i = 0; i < temp.size(); i++) {
                    item = temp.get(i);
                    // Cleared for each item so that the type and element of one item never leak
                    // into the next.
                    genericsHolderBuilder.clear();
                    if (item instanceof CombinationBean) {
                        CombinationBean combin = (CombinationBean) item;
                        genericsHolderBuilder.setType(GenericsType.COMBIN);
                        // Cleared for each combination so its functions and cells do not mix with
                        // those of an earlier one.
                        combinationBuilder.clear();
                        combinationBuilder.addAllFunction(combin.getFunction());
                        combinationBuilder.setColumn(combin.getColumns());
                        // Nested cells are serialized by this same method, to any depth of
                        // nesting.
                        combinationBuilder.addAllCells(buildHareCell(combin.getCells()));
                        genericsHolderBuilder.setCombinElm(combinationBuilder.build());

                    } else {
                        genericsHolderBuilder.setType(GenericsType.STRING);
                        genericsHolderBuilder.setStrElm((String) item);
                    }

                    hareCellBuilder.addExtension(CombinationCellProto.temp, genericsHolderBuilder.build());
                }
                hareCellBuilder.setExtension(CombinationCellProto.finish, combinCell.getFinish());
            }

            hareCellProtos.add(hareCellBuilder.build());
        }// end for

        return hareCellProtos;
    }
}
