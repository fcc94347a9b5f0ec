/*
 * Declares two hooks that receive an AccountStatement: afterCreate and beforePost.
 */
package com.pelvaro.cpbm.filters;

import com.galvedex.model.billing.AccountStatement;

public interface AccountStatementAdjuster {
    public void afterCreate(AccountStatement accountStatement);
    public void beforePost(AccountStatement accountStatement);
}
