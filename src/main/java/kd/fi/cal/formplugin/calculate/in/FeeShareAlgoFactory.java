/*
 * Maps each fee sharing mode to a constructor reference. create() builds the matching algorithm.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.function.Supplier;

/**
 * 费用分摊算法工厂：应付单行没有费用项目时按物料分摊，否则按费用项目分摊
 */
public enum FeeShareAlgoFactory {

    MaterialFeeShare(FeeShareMaterialAlgo::new),
    ExpenseItemFeeShare(ExpenseItemFeeShare::new);

    private final Supplier<FeeShareAlgorithm> creator;

    FeeShareAlgoFactory(Supplier<FeeShareAlgorithm> creator) {
        this.creator = creator;
    }

    /**
     * Each call builds a new instance, so state one sharing run keeps in its algorithm is not seen
     * by another.
     */
    public FeeShareAlgorithm create() {
        return creator.get();
    }
}
