/*
 * Holds the balance-recalculation settings as a plain mutable object. It covers cost accounts,
 * owners, storage orgs, warehouses, the material range, the period, the batch and concurrency
 * numbers, and the material ids of one batch. Nothing is validated or copied. int fields stay 0
 * and all others null until set.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

/**
 * 余额重算参数（余额重算界面 cal_balance_recal 的取值，按物料分批后传给余额重算子任务）
 */
public class BalanceReCalParams {

    private Set<Long> costAccColl;
    private Set<Long> owner;
    private Set<Long> storageOrg;
    private Set<Long> warehouse;
    private Set<Long> materialFrom;
    /**
     * Unlike materialFrom, which is a set of ids, materialTo holds a single id.
     */
    private Long materialTo;
    /** 会计期间 bd_period 的 id */
    private Long period;
    private int accountnum;
    private int concurrency;
    private int batchmatsize;
    /**
     * The start and end material numbers are kept as text next to the id fields; nothing here
     * relates them.
     */
    private String startMatNum;
    private String endMatNum;
    /** 本批物料 */
    private Set<Long> materialIdSet;

    public Set<Long> getCostAccColl() {
        return costAccColl;
    }

    public void setCostAccColl(Set<Long> costAccColl) {
        // The set reference is stored as given, so later changes by the caller show through.
        this.costAccColl = costAccColl;
    }

    public Set<Long> getOwner() {
        return owner;
    }

    public void setOwner(Set<Long> owner) {
        this.owner = owner;
    }

    public Set<Long> getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(Set<Long> storageOrg) {
        this.storageOrg = storageOrg;
    }

    public Set<Long> getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Set<Long> warehouse) {
        this.warehouse = warehouse;
    }

    public Set<Long> getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(Set<Long> materialFrom) {
        this.materialFrom = materialFrom;
    }

    public Long getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(Long materialTo) {
        this.materialTo = materialTo;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public int getAccountnum() {
        return accountnum;
    }

    public void setAccountnum(int accountnum) {
        this.accountnum = accountnum;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getBatchmatsize() {
        return batchmatsize;
    }

    public void setBatchmatsize(int batchmatsize) {
        this.batchmatsize = batchmatsize;
    }

    public String getStartMatNum() {
        return startMatNum;
    }

    public void setStartMatNum(String startMatNum) {
        this.startMatNum = startMatNum;
    }

    public String getEndMatNum() {
        return endMatNum;
    }

    public void setEndMatNum(String endMatNum) {
        this.endMatNum = endMatNum;
    }

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        // Stores the given set, so each batch needs its own set instance if batches must not share
        // changes.
        this.materialIdSet = materialIdSet;
    }
}
