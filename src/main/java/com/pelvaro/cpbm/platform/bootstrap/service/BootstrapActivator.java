/*
 * Acts as an OSGi bundle activator: start stores the BundleContext in a static field and registers
 * this object as a bundle listener, and every lookup method reads that field, so start must run
 * first. When any bundle reaches STARTED, the registered BootstrapService is looked up and given
 * that bundle. The adaptor lookups scan the service references, keep those whose bundle symbolic
 * name matches, and accept the first whose version agrees with a dotted version string segment by
 * segment.
 */
package com.pelvaro.cpbm.platform.bootstrap.service;

import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.springframework.osgi.util.OsgiServiceReferenceUtils;

public class BootstrapActivator implements BundleActivator, BundleListener {
    private static final Logger LOGGER = Logger.getLogger(BootstrapActivator.class);

    /**
     * Set only by start and shared by instance and static methods alike, so every lookup depends
     * on start having run.
     */
    private static BundleContext bundleContext;

    public BootstrapActivator() {

    }

    /**
     * Resolves one reference for the class name with no filter and returns its service object, or
     * null when no reference is found; the caller casts the result, as bundleChanged does for
     * BootstrapService.
     */
    public Object getServiceReference(String inputClass) {
        Object publishedServiceInstance = null;
        ServiceReference<?> serviceReference = OsgiServiceReferenceUtils.getServiceReference(bundleContext, inputClass,
                null);
        if (serviceReference != null) {
            publishedServiceInstance = bundleContext.getService(serviceReference);
        }
        return publishedServiceInstance;
    }

    @SuppressWarnings("unchecked")
    /**
     * Finds an Adaptor Bundle with the given symbolic name whose major, minor and micro
     * version match the corresponding components of the input bundle version
     * @param bundleSymbolicName
     * @param bundleVersion
     * @return
     */
    public Bundle findAdaptorBundle(String bundleSymbolicName, String bundleVersion) {
        // References are fetched under the CloudConnectorFactory class name with no filter; a null
        // array means none were found and the method returns null.
        ServiceReference<CloudConnectorFactory>[] serviceReferences = OsgiServiceReferenceUtils.getServiceReferences(
                bundleContext, CloudConnectorFactory.class.getName(), null);
        Bundle finalBnd = null;
        if (serviceReferences != null) {
            LOGGER.debug("Service Reference is not null");
            Bundle bnd = null;
            String bndName = null;
            String bndMajorVersion = null;
            String bndMinorVersion = null;
            String bndMacroVersion = null;
            // Only the first three segments are compared, against major, minor and micro; any
            // later segment is passed over without a check.
            String[] bndversion = StringUtils.split(bundleVersion, ".");
            for (ServiceReference<CloudConnectorFactory> serviceReference : serviceReferences) {
                bnd = serviceReference.getBundle();
                if (bnd != null) {
                    bndName = bnd.getSymbolicName();
                    LOGGER.debug("..Bnd Name..." + bndName);
                    if (StringUtils.equals(bndName, bundleSymbolicName)) {

                        bndMajorVersion = String.valueOf(bnd.getVersion().getMajor());
                        bndMinorVersion = String.valueOf(bnd.getVersion().getMinor());
                        bndMacroVersion = String.valueOf(bnd.getVersion().getMicro());
                        int bndVersionLen = bndversion.length;
                        int i = 0;

                        // Advances i past each matching segment and stops at the first mismatch,
                        // so i equals the segment count only when every compared segment agrees.
                        // Example: "2.1" against bundle 2.1.5 gives i=2 of 2 and matches; against
                        // 2.0.5 it breaks at i=1. An empty request has no segments, so the first
                        // bundle with the right name matches.
                        while (i < bndVersionLen) {
                            if (0 == i && !StringUtils.equals(bndMajorVersion, bndversion[i])) {
                                break;
                            }
                            if (1 == i && !StringUtils.equals(bndMinorVersion, bndversion[i])) {
                                break;
                            }
                            if (2 == i && !StringUtils.equals(bndMacroVersion, bndversion[i])) {
                                break;
                            }
                            i++;
                        }

                        LOGGER.debug("bndVersionLen=" + bndVersionLen + "...Computed Length=" + i);
                        // The first qualifying reference wins, so with several matches the order
                        // of the returned array decides.
                        if (bndVersionLen == i) {
                            LOGGER.debug("Bundle Found");
                            finalBnd = bnd;
                            break;
                        }

                    }
                }
            }
        } else {
            LOGGER.debug("Service Reference is null");
        }
        return finalBnd;
    }

    /**
     * Same name and version matching as findAdaptorBundle, but references are looked up under the
     * given class name and the result is the first match's service object, not its bundle; null
     * when nothing matches.
     */
    public Object findAdaptorBundleForService(String className, String bundleSymbolicName, String bundleVersion) {
        ServiceReference<CloudConnectorFactory>[] serviceReferences = OsgiServiceReferenceUtils.getServiceReferences(
                bundleContext, className, null);
        Object publishedServiceInstance = null;
        if (serviceReferences != null) {
            LOGGER.debug("Service Reference is not null");
            Bundle bnd = null;
            String bndName = null;
            String bndMajorVersion = null;
            String bndMinorVersion = null;
            String bndMacroVersion = null;
            String[] bndversion = StringUtils.split(bundleVersion, ".");
            for (ServiceReference<CloudConnectorFactory> serviceReference : serviceReferences) {
                bnd = serviceReference.getBundle();
                if (bnd != null) {
                    bndName = bnd.getSymbolicName();
                    LOGGER.debug("..Bnd Name..." + bndName);
                    if (StringUtils.equals(bndName, bundleSymbolicName)) {

                        bndMajorVersion = String.valueOf(bnd.getVersion().getMajor());
                        bndMinorVersion = String.valueOf(bnd.getVersion().getMinor());
                        bndMacroVersion = String.valueOf(bnd.getVersion().getMicro());
                        int bndVersionLen = bndversion.length;
                        int i = 0;

                        while (i < bndVersionLen) {
                            if (0 == i && !StringUtils.equals(bndMajorVersion, bndversion[i])) {
                                break;
                            }
                            if (1 == i && !StringUtils.equals(bndMinorVersion, bndversion[i])) {
                                break;
                            }
                            if (2 == i && !StringUtils.equals(bndMacroVersion, bndversion[i])) {
                                break;
                            }

                            i++;
                        }

                        LOGGER.debug("bndVersionLen=" + bndVersionLen + "...Computed Length=" + i);
                        if (bndVersionLen == i) {
                            LOGGER.debug("Bundle Found");
                            if (serviceReference != null) {
                                publishedServiceInstance = bundleContext.getService(serviceReference);
                            }
                            break;
                        }

                    }
                }
            }
        } else {
            LOGGER.debug("Service Reference is null");
        }
        return publishedServiceInstance;
    }

    /**
     * @param className
     * @param serviceFilter
     * @return
     */
    public static Object findAdapterBundleForService(String className, String serviceFilter) {
        // Returns the ServiceReference itself, not the service; pass it to getServiceObject to get
        // the object.
        ServiceReference<?> serviceRefrence = OsgiServiceReferenceUtils.getServiceReference(bundleContext, className,
                serviceFilter);
        return serviceRefrence;
    }

    /**
     * @param serviceRefrence
     * @return
     */
    public static Object getServiceObject(ServiceReference<?> serviceRefrence) {

        return bundleContext.getService(serviceRefrence);
    }

    @Override
    public void bundleChanged(BundleEvent event) {

        // Only STARTED events act; others fall through with no effect. BootstrapService is looked
        // up anew on each event, and the bundle is skipped when none is registered.
        switch (event.getType()) {
            case BundleEvent.STARTED:
                BootstrapService service = (BootstrapService) getServiceReference(BootstrapService.class.getName());

                Bundle bundle = event.getBundle();
                if (null != bundle && null != service) {
                    service.bootStrap(event.getBundle());
                }

                break;
        }

    }

    @Override
    public void start(BundleContext context) throws Exception {

        // The context is stored before the listener is added because bundleChanged reads it once
        // events arrive; as a BundleListener this receives events for every bundle in the
        // framework.
        bundleContext = context;
        bundleContext.addBundleListener(this);
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }

}
