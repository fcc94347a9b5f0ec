/*
 * Processes one usage batch for a service instance. It collects raw usage from the last marker up
 * to the end date and keeps only records that have a tenant, user and type. It saves those, maps
 * them to subscriptions and mediates them into product usage. It writes the product usage and
 * finally stores the collector's new marker on the service instance. preProcess and postProcess
 * forward, in the same fixed order, to the writer, the mediation strategy and the subscription
 * handler. Failures in collection, mediation or writing are rethrown as UsageException carrying
 * the stack trace text.
 */
package com.galvedex.billing.job.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.galvedex.billing.job.service.UsageBatchProcess;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.ServiceInstance;
import com.galvedex.service.MediationStrategy;
import com.galvedex.service.SubscriptionHandler;
import com.galvedex.service.UsageWriter;
import com.galvedex.service.exceptions.UsageException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("usageBatchProcess")
public class UsageBatchProcessImpl implements UsageBatchProcess {

    private Logger logger = Logger.getLogger(UsageBatchProcessImpl.class);

    @Autowired
    private MediationStrategy mediationPolicy;

    @Autowired
    private UsageWriter usageWriter;  
    
    @Autowired
    private UsageService usageService;

    @Autowired
    private SubscriptionHandler subscriptionHandler;
    
    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManagerService;

    public void preProcess() {
        usageWriter.preProcess();
        mediationPolicy.preProcess();
        subscriptionHandler.preProcess();
    }

    public void postProcess() {
        usageWriter.postProcess();
        mediationPolicy.postProcess();
        subscriptionHandler.postProcess();        
    }

    /**
     * Runs in a Spring transaction when called through the bean proxy, covering the usage save,
     * product usage write and marker update.
     */
    @Transactional
    public UsageResultSet processUsageBatch(UsageCollector usageCollector, String lastMarker, Date endDate, 
            String serviceInstanceUuid) throws UsageException {
        logger.debug("Entering processUsageBatch");
        // Read batch
        List<UsageData> usages = new ArrayList<UsageData>();
        UsageResultSet usageResultSet = null;
        // The writer pair captures a stack trace as text, so each UsageException message holds the
        // full trace.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        logger.debug("### Starting collection for the batch");
        try {
            usageResultSet = usageCollector.collect(lastMarker, endDate);
            // A null result set returns before anything is saved or the marker is touched.
            if (usageResultSet == null) {
                return null;
            }
            List<UsageData> usageDataList = usageResultSet.getUsageDataList();
            // The marker advances even when every record is filtered out, so dropped records are
            // not collected again from the old marker.
            lastMarker = usageResultSet.getLastMarker();
            if (usageDataList != null) {
                for (UsageData usage : usageDataList) {
                    // Records missing tenant, user or type are dropped without logging.
                    if (usage.getTenantId() != null && usage.getUserId() != null && usage.getType() != null) {
                        usages.add(usage);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error in Collection Service for instance " + serviceInstanceUuid + "\n" + e);
            e.printStackTrace(pw);
            pw.close();
            throw new UsageException(sw.toString());
        }
        logger.debug("### Done with collection. Starting mediation for the batch");
        // An empty batch skips save, mediation and writing but still updates the marker below.
        if (!usages.isEmpty()) {
            Map<UsageData, List<ProductUsageData>> productUsageDataMap = null;

            // Persist usage
            usageService.save(usages);

            // Mediate usage data to product usage data
            try {
                // Subscription mapping runs on the same list before mediation.
                subscriptionHandler.map(usages);
                productUsageDataMap = mediationPolicy.mediate(usages);
            } catch (Exception e) {
                logger.error("Error in Mediation Service for instance " + serviceInstanceUuid + "\n" + e);
                e.printStackTrace(pw);
                pw.close();
                throw new UsageException(sw.toString());
            }
            
            logger.debug("### Done with mediation. Starting writing the usage for the batch");

            // A null or empty mediation result writes nothing.
            if (productUsageDataMap != null && productUsageDataMap.size() > 0) {
                // Persist product usage
                try {
                    usageWriter.write(productUsageDataMap);
                } catch (Exception e) {
                    logger.error("Error in Writer Service for instance " + serviceInstanceUuid + "\n" + e);
                    e.printStackTrace(pw);
                    pw.close();
                    throw new UsageException(sw.toString());
                }
            }
        }       
        logger.debug("### All done. Persisting the results for usage processing to corresponding tables");
        // Update usage marker
        ServiceInstance serviceInstance = connectorConfigurationManagerService.getInstanceByUUID(serviceInstanceUuid);
        serviceInstance.setUsageMarker(lastMarker);
        connectorConfigurationManagerService.updateServiceInstance(serviceInstance);
        logger.debug("Exiting processUsageBatch");
        return usageResultSet;
    }

}
