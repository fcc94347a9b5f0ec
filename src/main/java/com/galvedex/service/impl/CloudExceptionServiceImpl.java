/*
 * Turns cloud service failures into system-level alert events, and rethrows them as a platform
 * wrapper exception that carries both the top-level message and the innermost cause's message.
 * handleCloudServiceException joins the message arguments, caps their length, and records an alert
 * against the system tenant through the event service. getMostSpecificCause walks the cause chain
 * for the wrapper. The enum maps each lifecycle operation to a message code string.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.exception.CloudServiceExceptionWrapper;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.service.CloudExceptionService;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.CloudServiceException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("cloudExceptionService")
public class CloudExceptionServiceImpl implements CloudExceptionService {
  @Autowired
  TenantService tenantService;

  @Autowired
  EventService  eventService;

  public enum CloudServiceErrorCode {
    ALH_REGISTER("alh.register.error"), ALH_RESTRICT("alh.restrict.error"), ALH_SUSPEND("alh.suspend.error"), ALH_REACTIVATE(
        "alh.reactivate.error"), ALH_TERMINATE("alh.terminate.error"), ALH_UPDATE("alh.update.error"), ALH_SETCONTROLS("alh.set.controls.error"), ALH_GETCONTROLS(
        "alh.get.controls.error"), ULH_REGISTER("ulh.register.error"), ULH_LOCK("ulh.lock.error"), ULH_DISABLE("ulh.disable.error"), ULH_UNLOCK(
        "ulh.unlock.error"), ULH_ENABLE("ulh.enable.error"), ULH_TERMINATE("ulh.terminate.error"), ULH_UPDATE("ulh.update.error"), ULH_SETCONTROLS(
        "ulh.set.controls.error"), ULH_GETCONTROLS("ulh.get.controls.error"), SLH_PROVISION("slh.provision.error"), SLH_DESTROY("slh.destroy.error"), SLH_VALIDATE(
        "slh.validate.error"), SLH_UPDATE("slh.update.error");

    private String cloudServiceErrorCode;

    private CloudServiceErrorCode(String cloudServiceErrorCode) {
      this.cloudServiceErrorCode = cloudServiceErrorCode;
    }

    public String getMessageCode() {
      return cloudServiceErrorCode;
    }
  }

  @Override
  public void handleCloudServiceException(CloudServiceException cloudServiceException, String cloudServiceErrorCode,
      List<String> notificationMsgArg) {
    // Arguments are joined with commas, so ["a", "b"] becomes "a,b".
    String messageArgsString = StringUtils.join(notificationMsgArg, ",");
    // A joined string of 300 characters keeps only its first 255.
    if (messageArgsString.length() > 255) {
      messageArgsString = messageArgsString.substring(0, 255);
    }
    Event alert = new Event(new Date(), cloudServiceErrorCode, messageArgsString, tenantService.getSystemTenant()
        , Event.Source.PORTAL, Event.Scope.SYSTEM, Event.Category.SERVICES, Event.Severity.ALERT, true);
    eventService.createEvent(alert, false);
  }

  /**
   * Returns null when the throwable has no cause, otherwise the last link in its cause chain.
   */
  private Throwable getRootCause(Throwable throwable) {
    Throwable rootCause = null;
    Throwable cause = throwable.getCause();
		// The cause != rootCause check ends the walk if a cause reports itself as its own cause.
		while (cause != null && cause != rootCause) {
		  rootCause = cause;
			cause = cause.getCause();
		}
    return rootCause;
  }

  @Override
  public Throwable getMostSpecificCause(Throwable throwable) {
    Throwable rootCause = getRootCause(throwable);
    // Falls back to the given throwable when it has no cause, so a non-null input never yields
    // null.
    return (rootCause != null ? rootCause : throwable);
  }

  /**
   * Always throws; if the exception was caused by an IOException, that IOException's message
   * becomes the wrapper's detail message.
   */
  public void throwCloudServiceExceptionWrapper(CloudServiceException cloudServiceException, Map<String, Object> additionalInfo) {
    throw new CloudServiceExceptionWrapper(cloudServiceException.getMessage(),
        getMostSpecificCause(cloudServiceException).getMessage(), cloudServiceException, additionalInfo);
  }
}
