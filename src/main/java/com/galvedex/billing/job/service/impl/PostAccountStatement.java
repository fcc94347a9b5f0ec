/*
 * Posts the tenant's one provisional account statement dated before today, emails the rendered
 * invoice, then opens the next provisional statement. process loads the tenant and asks
 * BillingAdminService for provisional statements before the current date. It rejects a list of
 * more than one. With exactly one, it posts the statement and renders the invoice against the
 * owner. If the HTML is non-null, it mails the owner and every Billing Admin user. Last, it
 * creates a new provisional statement unless the tenant is terminated.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.PostAccountStatementException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("postAccountStatement")
public class PostAccountStatement implements BillingProcess {
    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Autowired
    ProfileService profileService;

    public void process(String tenantParam) throws JobException {
        Tenant tenant = tenantService.get(tenantParam);

        List<AccountStatement> provisionalAccountStatements = billingAdminService.getProvisionalStatementsBefore(dateTimeService.getCurrentDate(), tenant);
        // Two or more provisional statements is treated as inconsistent, and the exception stops
        // the job before anything is posted or mailed.
        if (provisionalAccountStatements.size() > 1) {
            throw new PostAccountStatementException(
                    "There cannot be more than one provisional statement in the previous billing period");
        }
        // An empty list falls through with no posting, email or new provisional statement.
        if (provisionalAccountStatements.size() == 1) {
            // Posting runs before rendering and mailing, so if posting throws, no invoice is sent
            // and no new provisional statement is created.
            billingAdminService.postAccountStatement(provisionalAccountStatements.get(0));
            String accountStatementHtml = billingAdminService.getInvoiceAsHTMLString(provisionalAccountStatements.get(0),
                    tenant.getOwner());

            // A null rendering skips only the email; the new provisional statement below is still
            // created.
            if (accountStatementHtml != null) {
                // Recipients start with the owner's address, and Billing Admin users are added
                // only when not already listed, so an owner who is also a Billing Admin gets one
                // copy.
                List<String> listUser = new ArrayList();
                listUser.add(tenant.getOwner().getEmail());
                Profile profile = profileService.findProfileByName("Billing Admin");
                List<User> userList = userService.getUsersInTenantByProfile(tenant, null, null, profile);
                for (User user : userList) {
                	if(!listUser.contains(user.getEmail())){
                		  listUser.add(user.getEmail());
                	}
                }

                billingAdminService.sendInvoiceEmail(tenant.getOwner(), accountStatementHtml,
                        provisionalAccountStatements.get(0), tenant.getOwner().getLocale(),listUser);
            }

            // Terminated tenants get no further provisional statement.
            if (tenant.getState() != Tenant.State.TERMINATED) {
                billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
            }
        }
    }
}
