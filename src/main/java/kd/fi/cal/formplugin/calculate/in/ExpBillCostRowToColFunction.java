/*
 * Pivots each group of rows into one row, with a value column and a _unitcost column for every
 * cost sub-element in elementNumSet, in place of the costsubelement, sub_actualcost and
 * sub_unitactualcost columns. The constructor builds the result meta from the source meta. In
 * reduce, the first row of a group supplies all other column values, and each row writes the cost
 * of its own sub-element.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 费用单行转列
 *
 */
public class ExpBillCostRowToColFunction extends ReduceGroupFunction {

    private RowMeta srcMeta;
    private RowMeta resultMeta;
    private Set<String> elementNumSet;

    public ExpBillCostRowToColFunction(RowMeta srcMeta, Set<String> elementNumSet){
        this.srcMeta = srcMeta;
        this.elementNumSet = elementNumSet;
        // buildResultMeta reads srcMeta and elementNumSet, so both must be assigned before this
        // call.
        this.resultMeta = buildResultMeta();
    }

    private RowMeta buildResultMeta(){
        Field[] srcFields = srcMeta.getFields();
        List<Field> resultFieldList = new ArrayList<>(10);

        for (Field srcField : srcFields) {
            String srcFieldName = srcField.getName();
            if("costsubelement".equals(srcFieldName)
                    || "sub_actualcost".equals(srcFieldName) || "sub_unitactualcost".equals(srcFieldName)){
                continue;
            }
            resultFieldList.add(srcField);
        }
        // For elementNumSet {A, B}, this appends A, A_unitcost, B and B_unitcost after the kept
        // source fields, in the set's iteration order.
        for (String elementKey : elementNumSet) {
            Field field = new Field(elementKey, DataType.BigDecimalType);
            Field unitField = new Field(elementKey + "_unitcost", DataType.BigDecimalType);
            resultFieldList.add(field);
            resultFieldList.add(unitField);
        }

        return new RowMeta(resultFieldList.toArray(new Field[0]));
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> resultList = new ArrayList<>(16);
        RowX rowX = null;
        while (iterator.hasNext()){
            Row row = iterator.next();
            // Only the first row's values are kept for the columns other than the sub-element
            // ones; later rows contribute just their sub-element cost.
            if(rowX == null){
                rowX = getRowX(row);
                continue;
            }
            String costSubElement = row.getString("costsubelement");
            BigDecimal subActualCost = row.getBigDecimal("sub_actualcost");
            BigDecimal subUnitActualCost = row.getBigDecimal("sub_unitactualcost");

            // Rows whose sub-element is not in elementNumSet add nothing. A second row for the
            // same sub-element overwrites the earlier value.
            if(elementNumSet.contains(costSubElement)){
                setRowValue(rowX, resultMeta, costSubElement, subActualCost);
                setRowValue(rowX, resultMeta, costSubElement + "_unitcost", subUnitActualCost);
            }

        }
        // An empty group produces no output row.
        if(rowX != null){
            resultList.add(rowX.values());
        }
        return resultList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultMeta;
    }

    /**
     * 根据row(非RowX)构建目标RowX
     * 因直接使用RowX可能会数据row与resultMeta不对其
     */
    private RowX getRowX(Row row){
        String[] resultFieldNames = this.resultMeta.getFieldNames();
        Set<String> srcFieldNames = new HashSet<>(16);
        srcFieldNames.addAll(Arrays.asList(srcMeta.getFieldNames()));
        Object[] values = new Object[resultFieldNames.length];
        for (int i = 0; i < resultFieldNames.length; i++) {
            String name = resultFieldNames[i];
            if(!srcFieldNames.contains(name)){
                // Sub-element columns start at zero, so an element with no row in the group reads
                // 0 rather than null.
                values[i] = BigDecimal.ZERO;
                continue;
            }
            values[i] = row.get(name);
        }
        String costSubElement = row.getString("costsubelement");
        if(elementNumSet.contains(costSubElement)){
            BigDecimal subActualCost = row.getBigDecimal("sub_actualcost");
            // The seed row's own sub-element is written here, because reduce skips that row with
            // continue after seeding.
            values[this.resultMeta.getFieldIndex(costSubElement)] = subActualCost;
            BigDecimal subUnitActualCost = row.getBigDecimal("sub_unitactualcost");
            values[this.resultMeta.getFieldIndex(costSubElement + "_unitcost")] = subUnitActualCost;
        }
        return new RowX(values);
    }

    private void setRowValue(RowX row, RowMeta rowMeta, String field, Object value){
        row.set(rowMeta.getFieldIndex(field), value);
    }
}
