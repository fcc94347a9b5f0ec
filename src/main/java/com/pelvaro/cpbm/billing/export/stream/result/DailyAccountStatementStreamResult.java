/*
 * JAXB root element "AccountStatements" that holds one "AccountStatement" element per entry. The
 * convenience constructor turns each domain account statement into the transform-model
 * AccountStatement. As a StreamResult, an instance can be passed to StreamExportService.process
 * for transformation and export.
 */
package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.AccountStatement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AccountStatements")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyAccountStatementStreamResult implements StreamResult {
    @XmlElement(name = "AccountStatement")
    List<AccountStatement> accountStatement = new ArrayList<AccountStatement>();

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public DailyAccountStatementStreamResult() {
    }

    /**
     * A null list leaves the element list empty. Otherwise entries are converted in input order
     * and appended to the existing list.
     */
    public DailyAccountStatementStreamResult(List<com.galvedex.model.billing.AccountStatement> accountStatements) {
        if (accountStatements != null) {
            for (com.galvedex.model.billing.AccountStatement accountStatement : accountStatements) {
                AccountStatement transformAccountStatement = new AccountStatement(accountStatement);
                this.getAccountStatement().add(transformAccountStatement);
            }
        }
    }

    public List<AccountStatement> getAccountStatement() {
        return accountStatement;
    }

    public void setAccountStatement(List<AccountStatement> accountStatement) {
        this.accountStatement = accountStatement;
    }
}
