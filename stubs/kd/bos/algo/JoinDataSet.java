// Stand-in for the Kingdee Cosmic platform: a join of two data sets being built: on(...) adds key pairs,
// select(...) names the items taken from each side, finish() makes the joined data set (left rows in order).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private List<Expr.Item> leftItems;
    private List<Expr.Item> rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        left.getRowMeta().getFieldIndex(leftField);
        right.getRowMeta().getFieldIndex(rightField);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = Expr.items(leftFields);
        rightItems = Expr.items(rightFields);
        return this;
    }

    public DataSet finish() {
        if (leftItems == null) {
            leftItems = Expr.items(left.getRowMeta().getFieldNames());
            Set<String> names = new HashSet<>();
            for (String n : left.getRowMeta().getFieldNames()) {
                names.add(n.toLowerCase());
            }
            rightItems = new ArrayList<>();
            for (String n : right.getRowMeta().getFieldNames()) {
                if (!names.contains(n.toLowerCase())) {
                    rightItems.addAll(Expr.items(n));
                }
            }
        }
        Field[] fields = new Field[leftItems.size() + rightItems.size()];
        for (int i = 0; i < fields.length; i++) {
            boolean l = i < leftItems.size();
            DataSet side = l ? left : right;
            Expr.Item item = l ? leftItems.get(i) : rightItems.get(i - leftItems.size());
            side.bind(item.expr);
            fields[i] = new Field(item.name, DataType.of(item.expr.type(side::typeOf)));
        }
        String[] rk = rightKeys.toArray(new String[0]);
        String[] lk = leftKeys.toArray(new String[0]);
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows()) {
            List<Object> key = right.key(r, rk);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object[]> matches = index.getOrDefault(left.key(l, lk), Collections.emptyList());
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches = Collections.singletonList(null);
            }
            for (Object[] r : matches) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < leftItems.size(); i++) {
                    v[i] = leftItems.get(i).expr.eval(f -> left.value(l, f));
                }
                for (int i = 0; i < rightItems.size(); i++) {
                    v[leftItems.size() + i] = r == null ? null : rightItems.get(i).expr.eval(f -> right.value(r, f));
                }
                rows.add(v);
            }
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
