// Stand-in for the Kingdee Cosmic platform: turns a filter condition on an entity into a QFilter (an expression
// over the entity's property paths with its values as parameters; null when the condition has no rows).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private UserService userService;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        StringBuilder expr = new StringBuilder();
        List<Object> params = new ArrayList<>();
        String logic = null;
        for (SimpleFilterRow row : condition == null ? Collections.<SimpleFilterRow>emptyList() : condition.getFilterRow()) {
            if (type.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new IllegalArgumentException("实体" + type.getName() + "没有属性" + row.getFieldName());
            }
            if (logic != null) {
                expr.append(' ').append(logic).append(' ');
            }
            CompareTypeEnum cp = CompareTypeEnum.of(row.getCompareType());
            expr.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append(row.getFieldName()).append(' ').append(cp.getId());
            if (cp == CompareTypeEnum.IN || cp == CompareTypeEnum.NOTIN) {
                expr.append(" (").append(String.join(", ", Collections.nCopies(Math.max(1, row.getValue().size()), "?"))).append(')');
                for (FilterValue v : row.getValue()) {
                    params.add(v.getValue());
                }
                if (row.getValue().isEmpty()) {
                    params.add(null);
                }
            } else if (cp != CompareTypeEnum.ISNULL && cp != CompareTypeEnum.ISNOTNULL) {
                Object v = row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
                expr.append(" ?");
                params.add(cp == CompareTypeEnum.LIKE ? "%" + v + "%" : v);
            }
            expr.append(row.getRightBracket() == null ? "" : row.getRightBracket());
            logic = "or".equalsIgnoreCase(row.getLogic()) || "1".equals(row.getLogic()) ? "or" : "and";
        }
        filter = expr.length() == 0 ? null : QFilter.of(expr.toString(), params.toArray());
    }

    public QFilter getQFilter() {
        return filter;
    }
}
