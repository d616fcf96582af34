/*
 * Pairs one bank transaction detail (company, detail id, counterparty name) with the users to be
 * notified about claiming it. setTransDetail fills the three detail fields in one call. Each
 * setUser call appends one user to two lists kept side by side, and the getters hand those lists
 * out.
 */
package shkd.tmc.bei.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易明细与认领通知人员的映射：一条交易明细（公司、明细Id、对方户名），以及通知认领的人员
 */
public class PersonMappingInfo {
    private Long companyId;
    private Long transDetailId;
    private String oppunit;
    /**
     * userIds and userNames go together by index: position i in both comes from the same setUser
     * call. The getters return these lists themselves, so a caller that changes one changes this
     * object.
     */
    private final List<Long> userIds = new ArrayList<>();
    private final List<String> userNames = new ArrayList<>();

    public void setTransDetail(Long companyId, Long transDetailId, String oppunit) {
        this.companyId = companyId;
        this.transDetailId = transDetailId;
        this.oppunit = oppunit;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public String getOppunit() {
        return oppunit;
    }

    /**
     * 追加一个通知认领的人员
     */
    public void setUser(Long userId, String userName) {
        // Both lists grow in the same call, which keeps them the same length. A repeated user is
        // added again.
        userIds.add(userId);
        userNames.add(userName);
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public List<String> getUserNames() {
        return userNames;
    }
}
