/*
 * Tests of how JobManagementService records batch runs and reports failures and warnings. Each
 * test counts matching system events before acting, so a rise of exactly one can be checked
 * whatever earlier runs left. Mails are read from the inherited mailServer, and each description
 * carries a nanoTime suffix, so this run's mail can be picked out among all received messages.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.model.JobStatus;
import com.galvedex.service.JobManagementService;

import java.util.Date;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A batch job's run is recorded; a failed run mails the administrator and raises a system
 * event, a run with warnings raises an alert.
 */
public class JobManagementJobTest extends PortalTest {

	@Autowired
	private JobManagementService jobManagementService;

	@Autowired
	private DataSource dataSource;

	@Test
	public void failedRunIsRecordedMailedAndRaisesEvent() throws Exception {
		String desc = "disk full " + System.nanoTime();
		int events = countEvents("accountBillingProcess.job.error", "CRITICAL");
		JobStatus run = new JobStatus();
		run.setJobName("accountBillingProcess");
		run.setStartTime(new Date());
		// The run is saved with a start time and no end time, and while it is like that it counts
		// as running.
		run = jobManagementService.createJobStatus(run);
		assertTrue(jobManagementService.runningJobAlreadyExist("accountBillingProcess"));

		run.setEndTime(new Date());
		run.setState(JobStatus.JobState.ERRORED.toString());
		run.setDescription(desc);
		// Saving the run as ERRORED is what leads to the mail and the CRITICAL event checked
		// below.
		run = jobManagementService.save(run);

		assertEquals(desc, jobManagementService.locateJobById(run.getId().toString()).getDescription());
		MimeMessage mail = mailWith(desc);
		// The subject and body use the job's display name "Billing run", not its name
		// accountBillingProcess.
		assertEquals("Batch job failed: Billing run", mail.getSubject());
		assertEquals("admin@portal.local", mail.getAllRecipients()[0].toString());
		assertTrue(text(mail).contains("The batch job Billing run failed"));
		assertEquals(events + 1, countEvents("accountBillingProcess.job.error", "CRITICAL"));
	}

	@Test
	public void warningWithoutMailRaisesAlertOnly() throws Exception {
		String desc = "slow run " + System.nanoTime();
		int events = countEvents("job.warning", "ALERT");
		JobStatus run = new JobStatus();
		run.setJobName("usageBatchProcess");
		run.setStartTime(new Date());
		run.setEndTime(new Date());
		run.setState(JobStatus.JobState.WARNING.toString());
		run.setDescription(desc);
		// Saved with false, after which the test expects the ALERT event but no mail with this
		// description.
		jobManagementService.save(run, false);

		assertEquals(events + 1, countEvents("job.warning", "ALERT"));
		// Checks every received message, since any mail containing the description would mean one
		// was sent.
		for (MimeMessage mail : mailServer.getReceivedMessages()) {
			assertFalse(text(mail).contains(desc));
		}
	}

	private int countEvents(String message, String severity) {
		return new JdbcTemplate(dataSource).queryForObject(
				"select count(*) from events where message = ? and severity = ? and scope = 'SYSTEM' and target_type = 1 and target_id = 1",
				Integer.class, message, severity);
	}

	private static String text(MimeMessage mail) throws Exception {
		// For a single-part text mail, getContent returns the body as a String.
		return mail.getContent().toString();
	}

	private MimeMessage mailWith(String text) throws Exception {
		for (MimeMessage mail : mailServer.getReceivedMessages()) {
			if (text(mail).contains(text)) {
				return mail;
			}
		}
		// Fails the test with the text that was looked for when no received mail contains it.
		throw new AssertionError("no mail with " + text);
	}
}
