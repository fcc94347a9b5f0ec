/*
 * Contract for judging one APICall, answering abstained, denied or granted.
 */
package com.pelvaro.cpbm.platform.spi;


public interface APIAccessDecisionVoter {
	
	public enum AccessVote {ABSTAINED, DENIED, GRANTED};
	
	public AccessVote vote(APICall call);
	
}
