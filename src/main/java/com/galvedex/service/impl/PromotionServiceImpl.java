/*
 * Manages campaign promotions for tenants as a Spring service in which every public method is
 * transactional, and read-only where it only looks things up. The redemption checks are stacked.
 * checkTokenRedeemable rejects a token that another tenant already holds and then calls
 * checkCampaignRedeemable, which calls checkCampaignCurrent for the open dates and then counts
 * takers against maxAccounts. createTenantPromotion lets these exceptions reach its caller, while
 * validatePromotionalToken and isValidPromotion turn them into false. A tenant promotion stores
 * its token, a start date, an optional end date and an unused fixed discount that
 * discountTakenForPromotion draws down towards zero.
 */
package com.galvedex.service.impl;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CampaignPromotionDiscountAmount;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Product;
import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.persistence.CampaignPromotionDAO;
import com.galvedex.persistence.CampaignPromotionDiscountAmountDAO;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.PromotionSignupDAO;
import com.galvedex.persistence.PromotionTokenDAO;
import com.galvedex.persistence.TenantPromotionDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.PromotionService;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Campaign promotions, their tokens and sign-ups, and the promotions tenants take with a token or a
 * campaign code (trials among them). A token serves one account; a campaign code handed in directly gets
 * a token of its own for each account, up to the campaign's maxAccounts.
 */
@Service("promotionService")
public class PromotionServiceImpl implements PromotionService {

	private static Logger logger = Logger.getLogger(PromotionServiceImpl.class);

	/**
	 * Number of characters in each generated token code.
	 */
	private static final int TOKEN_LENGTH = 10;

	/**
	 * One SecureRandom for the service, shared by every token generation.
	 */
	private final SecureRandom random = new SecureRandom();

	@Autowired
	private CampaignPromotionDAO campaignPromotionDAO;

	@Autowired
	private CampaignPromotionDiscountAmountDAO campaignPromotionDiscountAmountDAO;

	@Autowired
	private PromotionTokenDAO promotionTokenDAO;

	@Autowired
	private PromotionSignupDAO promotionSignupDAO;

	@Autowired
	private TenantPromotionDAO tenantPromotionDAO;

	@Autowired
	private ProductDAO productDAO;

	@Autowired
	private CurrencyValueDAO currencyValueDAO;

	@Override
	@Transactional(readOnly = true)
	public CampaignPromotion locatePromotionByToken(String token) {
		PromotionToken promotionToken = promotionTokenDAO.findByCode(token);
		// A code that names no token gives null here; findAptChannel then tries it as a campaign
		// code itself.
		return promotionToken == null ? null : promotionToken.getCampaignPromotion();
	}

	@Override
	@Transactional(readOnly = true)
	public List<CampaignPromotion> listCampaignPromotions(int maxResults, int firstResult) {
		// firstResult is the offset and maxResults the page size; both are always passed on,
		// unlike the token listing below.
		SearchParams params = new SearchParams();
		params.setStart(firstResult);
		params.setMaxResults(maxResults);
		return campaignPromotionDAO.findAll(params);
	}

	@Override
	@Deprecated
	@Transactional
	public CampaignPromotion createCampaign(CampaignPromotion promotion) {
		return campaignPromotionDAO.save(promotion);
	}

	@Override
	@Deprecated
	@Transactional
	public CampaignPromotion mergeCampaignPromotion(CampaignPromotion promotion) {
		return campaignPromotionDAO.merge(promotion);
	}

	@Override
	@Transactional(readOnly = true)
	public CampaignPromotion locateCampaignByCode(String code) {
		return campaignPromotionDAO.findByCode(code);
	}

	@Override
	@Transactional(readOnly = true)
	public PromotionToken locatePromotionTokenByCode(String token) {
		return promotionTokenDAO.findByCode(token);
	}

	@Override
	@Transactional
	public PromotionToken generatePromotionalToken(String campaignCode, PromotionSignup signUp) {
		CampaignPromotion campaign = campaignPromotionDAO.findByCode(campaignCode);
		// Only the campaign's existence and dates are checked, not maxAccounts; the account limit
		// is counted later, when a tenant redeems the token. An unknown code throws
		// TrialCodeInvalidException before any token is made.
		checkCampaignCurrent(campaign, campaignCode);
		// The token is saved first so that the sign-up saved below can reference it.
		PromotionToken token = generatePromotionalToken(campaign);
		if (signUp != null) {
			// one sign-up per e-mail: a repeated sign-up gets the new token on the existing record
			PromotionSignup existing = signUp.getEmail() == null ? null : promotionSignupDAO.findByEmail(signUp.getEmail());
			// When a stored record is found, the fields of the passed signUp are dropped and only
			// the stored record gets the token; a sign-up without an e-mail is always saved as
			// passed.
			PromotionSignup signup = existing != null ? existing : signUp;
			signup.setPromotionToken(token);
			promotionSignupDAO.save(signup);
		}
		return token;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean validatePromotionalToken(String token) {
		PromotionToken promotionToken = promotionTokenDAO.findByCode(token);
		// An unknown code gives false without going through the checks.
		if (promotionToken == null) {
			return false;
		}
		try {
			// No tenant is passed, so any earlier taker, even the one now asking, makes the token
			// count as used.
			checkTokenRedeemable(promotionToken, null);
			return true;
		} catch (TrialCodeInvalidException e) {
			return false;
		} catch (TrialMaxAccountReachedException e) {
			return false;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public PromotionSignup locatePromotionSignUpByCode(String signupId) {
		return promotionSignupDAO.find(signupId);
	}

	@Override
	@Transactional
	public PromotionToken saveToken(PromotionToken token) {
		return promotionTokenDAO.save(token);
	}

	@Override
	@Transactional(readOnly = true)
	public CampaignPromotion locateCampaignById(String campaignId) {
		return campaignPromotionDAO.find(campaignId);
	}

	/**
	 * The currency of the campaign's discount amounts; the first one's where the campaign has amounts in
	 * several, null where it has none.
	 */
	@Override
	@Transactional(readOnly = true)
	public Currency getPromotionalCurrency(String campaignCode) {
		CampaignPromotion campaign = campaignPromotionDAO.findByCode(campaignCode);
		// An unknown code gives null rather than throwing as the redemption checks do.
		if (campaign == null) {
			return null;
		}
		// Amounts are read in the DAO's order, and those without a currency value are skipped; for
		// example, amounts [none, EUR, USD] give EUR.
		for (CampaignPromotionDiscountAmount amount : campaignPromotionDiscountAmountDAO.findByCampaign(campaign)) {
			if (amount.getCurrencyValue() != null) {
				return amount.getCurrencyValue().getCurrency();
			}
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public PromotionSignup locatePromotionSignUpByEmail(String email) {
		return promotionSignupDAO.findByEmail(email);
	}

	@Override
	@Transactional
	public PromotionToken generatePromotionalToken(CampaignPromotion promotion) {
		String code;
		do {
			// Draws ten letters and digits from the SecureRandom, upper-cases them and retries
			// until productDAO.isCodeUnique accepts the code; createCampaignPromotion applies the
			// same check to campaign codes.
			code = RandomStringUtils.random(TOKEN_LENGTH, 0, 0, true, true, null, random).toUpperCase();
		} while (!productDAO.isCodeUnique(code));
		PromotionToken token = new PromotionToken();
		token.setCode(code);
		token.setCampaignPromotion(promotion);
		// No campaign dates or limits are checked here; both callers in this class check them
		// first.
		return promotionTokenDAO.save(token);
	}

	@Override
	@Transactional(readOnly = true)
	public List<PromotionToken> listTokensByCampaign(CampaignPromotion promotionCampaign) {
		return promotionTokenDAO.findAllByCampaign(promotionCampaign);
	}

	@Override
	@Transactional(readOnly = true)
	public List<PromotionToken> listTokensByCampaign(CampaignPromotion promotionCampaign, Integer maxResults,
			Integer firstResult) {
		// Without maxResults no paging object is built and the DAO receives null; with maxResults
		// but no firstResult, the page starts at 0.
		SearchParams params = null;
		if (maxResults != null) {
			params = new SearchParams();
			params.setMaxResults(maxResults);
			params.setStart(firstResult == null ? 0 : firstResult);
		}
		return promotionTokenDAO.findAllByCampaign(promotionCampaign, params);
	}

	@Override
	@Transactional
	public TenantPromotion createTenantPromotion(String code, Tenant tenant) throws TrialCodeInvalidException,
			TrialMaxAccountReachedException {
		// The code is tried as a token first and only then as a campaign code.
		PromotionToken token = promotionTokenDAO.findByCode(code);
		if (token != null) {
			// Passing the tenant lets it take again a token it already holds; only another
			// tenant's use makes the token invalid.
			checkTokenRedeemable(token, tenant);
		} else {
			CampaignPromotion campaign = campaignPromotionDAO.findByCode(code);
			// A null campaign fails in checkCampaignCurrent; the account count excludes this
			// tenant, so a tenant entering a campaign code again does not count against itself.
			checkCampaignRedeemable(campaign, code, tenant);
			// Each direct use of a campaign code mints a fresh token, and the tenant promotion
			// saved below marks that token as used.
			token = generatePromotionalToken(campaign);
		}
		CampaignPromotion campaign = token.getCampaignPromotion();

		// The tenant's earlier tenant promotions are deleted only after the checks pass, so a
		// refused code leaves them intact; afterwards only the new one remains.
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("tenant", tenant);
		for (TenantPromotion previous : tenantPromotionDAO.findByCriteria(null, conditions)) {
			tenantPromotionDAO.delete(previous);
		}

		TenantPromotion tenantPromotion = new TenantPromotion();
		tenantPromotion.setTenant(tenant);
		tenantPromotion.setPromotionToken(token);
		Date start = new Date();
		tenantPromotion.setStartDate(start);
		// Without a positive durationDays the end date stays null. With durationDays 14, the end
		// falls 14 days after the start, at the same time of day.
		if (campaign.getDurationDays() != null && campaign.getDurationDays() > 0) {
			tenantPromotion.setEndDate(DateUtils.addDays(start, campaign.getDurationDays()));
		}
		// A fixed-amount campaign starts with its full amount in the tenant's currency; any other
		// campaign stores zero.
		tenantPromotion.setUnusedDiscount(getDiscountAmountForTenant(campaign, tenant));
		tenantPromotionDAO.save(tenantPromotion);
		logger.debug("Tenant " + tenant.getId() + " took campaign " + campaign.getCode() + " with token "
				+ token.getCode());
		return tenantPromotion;
	}

	@Override
	@Transactional
	public void terminateTenantPromotion(Tenant tenant) {
		Date now = new Date();
		// Only a promotion active at this instant is ended, and its end becomes that same instant;
		// with none, nothing changes.
		TenantPromotion tenantPromotion = tenantPromotionDAO.findByTenantAndActiveAsOf(tenant, now);
		if (tenantPromotion != null) {
			tenantPromotion.setEndDate(now);
			tenantPromotionDAO.merge(tenantPromotion);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public TenantPromotion findActiveTenantPromotionAsOf(Tenant forTenant, Date aptCodeValidationDate) {
		return tenantPromotionDAO.findByTenantAndActiveAsOf(forTenant, aptCodeValidationDate);
	}

	/**
	 * The campaign's fixed amount in the tenant's currency; zero for a percentage campaign, a tenant
	 * without a currency or a currency the campaign has no amount in.
	 */
	@Override
	@Transactional(readOnly = true)
	public BigDecimal getDiscountAmountForTenant(CampaignPromotion campaignPromotion, Tenant tenant) {
		if (campaignPromotion.getDiscountType() != CampaignPromotion.DiscountType.FIXED_AMOUNT
				|| tenant.getCurrency() == null) {
			return BigDecimal.ZERO;
		}
		CampaignPromotionDiscountAmount amount = campaignPromotionDiscountAmountDAO.findByCampaignAndCurrency(
				campaignPromotion, tenant.getCurrency());
		if (amount == null || amount.getDiscountAmount() == null) {
			return BigDecimal.ZERO;
		}
		return amount.getDiscountAmount();
	}

	@Override
	@Transactional
	public void discountTakenForPromotion(TenantPromotion tenantPromotion, BigDecimal toApply) {
		// A null unused discount counts as zero. For example, unused 50 minus 20 stores 30, while
		// unused 50 minus 80 gives -30 and stores 0.
		BigDecimal unused = tenantPromotion.getUnusedDiscount() == null ? BigDecimal.ZERO : tenantPromotion
				.getUnusedDiscount();
		unused = unused.subtract(toApply);
		tenantPromotion.setUnusedDiscount(unused.signum() < 0 ? BigDecimal.ZERO : unused);
		tenantPromotionDAO.merge(tenantPromotion);
	}

	@Override
	@Transactional(readOnly = true)
	public TenantPromotion findTenantPromotionForTrialTenant(Tenant tenant) {
		return tenantPromotionDAO.findTenantPromotionForTrial(tenant);
	}

	/**
	 * A token is valid for the e-mail its sign-up names (or for any, without a sign-up) while it is
	 * unused and its campaign open; a campaign code while the campaign is open and below its maximum.
	 */
	@Override
	@Transactional(readOnly = true)
	public Boolean isValidPromotion(String code, String email) {
		try {
			PromotionToken token = promotionTokenDAO.findByCode(code);
			if (token != null) {
				PromotionSignup signup = promotionSignupDAO.findByToken(token);
				// A token tied to a sign-up needs that sign-up's e-mail, compared ignoring case,
				// and a null e-mail fails it; a token without a sign-up accepts any e-mail.
				if (signup != null && (email == null || !email.equalsIgnoreCase(signup.getEmail()))) {
					return Boolean.FALSE;
				}
				// No tenant is passed, so a token that any tenant has taken is invalid.
				checkTokenRedeemable(token, null);
			} else {
				// An unknown campaign code throws and gives false; since no tenant is excluded,
				// every tenant that took the campaign counts towards maxAccounts.
				checkCampaignRedeemable(campaignPromotionDAO.findByCode(code), code, null);
			}
			return Boolean.TRUE;
		} catch (TrialCodeInvalidException e) {
			return Boolean.FALSE;
		} catch (TrialMaxAccountReachedException e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * The channel of the campaign that the code (a token or a campaign code) names.
	 */
	@Override
	@Transactional(readOnly = true)
	public Channel findAptChannel(String aptCode) {
		// Tried as a token first; a code that is neither a token nor a campaign code gives null.
		CampaignPromotion campaign = locatePromotionByToken(aptCode);
		if (campaign == null) {
			campaign = campaignPromotionDAO.findByCode(aptCode);
		}
		return campaign == null ? null : campaign.getChannel();
	}

	/**
	 * prodCodes are the codes of the campaign's products; paramMap gives the fixed discount per currency
	 * code.
	 */
	@Override
	@Transactional
	public CampaignPromotion createCampaignPromotion(CampaignPromotion campaignPromotion, List<String> prodCodes,
			Map<String, BigDecimal> paramMap) {
		// A null code, or one that productDAO.isCodeUnique rejects, is refused before anything is
		// saved.
		if (campaignPromotion.getCode() == null || !productDAO.isCodeUnique(campaignPromotion.getCode())) {
			throw new IllegalArgumentException("Campaign code is missing or already in use: "
					+ campaignPromotion.getCode());
		}
		// Products are resolved before the save, so an unknown product code stops the call before
		// the campaign is stored. The amounts come after the save because each one references the
		// campaign.
		campaignPromotion.setProducts(resolveProducts(prodCodes));
		campaignPromotionDAO.save(campaignPromotion);
		saveDiscountAmounts(campaignPromotion, paramMap);
		return campaignPromotion;
	}

	/**
	 * Null prodCodes or paramMap leave the products or the amounts as they are; otherwise they replace
	 * them.
	 */
	@Override
	@Transactional
	public CampaignPromotion editCampaignPromotion(CampaignPromotion campaignPromotion, List<String> prodCodes,
			Map<String, BigDecimal> paramMap) throws IllegalArgumentException {
		// An id is required because the campaign is merged into an existing one.
		if (campaignPromotion.getId() == null || campaignPromotion.getCode() == null) {
			throw new IllegalArgumentException("Campaign to edit has no id or no code");
		}
		CampaignPromotion sameCode = campaignPromotionDAO.findByCode(campaignPromotion.getCode());
		// For example, editing campaign 7 with a code that campaign 7 already holds passes. The
		// edit is refused if campaign 9 holds the code, and when no campaign holds it,
		// isCodeUnique decides.
		if (sameCode != null ? !sameCode.getId().equals(campaignPromotion.getId()) : !productDAO
				.isCodeUnique(campaignPromotion.getCode())) {
			throw new IllegalArgumentException("Campaign code already in use: " + campaignPromotion.getCode());
		}
		if (prodCodes != null) {
			campaignPromotion.setProducts(resolveProducts(prodCodes));
		}
		// The amounts are written against the instance that merge returns, not the object passed
		// in.
		CampaignPromotion merged = campaignPromotionDAO.merge(campaignPromotion);
		saveDiscountAmounts(merged, paramMap);
		return merged;
	}

	@Override
	@Transactional(readOnly = true)
	public Boolean isChannelContainsPromotion(Channel chan) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("channel", chan);
		// True when at least one campaign has this channel.
		return !campaignPromotionDAO.findByCriteria(null, conditions).isEmpty();
	}

	private Set<Product> resolveProducts(List<String> prodCodes) {
		Set<Product> products = new HashSet<Product>();
		// A null list gives an empty set, which leaves a new campaign with no products;
		// editCampaignPromotion never calls this with null.
		if (prodCodes != null) {
			for (String prodCode : prodCodes) {
				Product product = productDAO.findByCode(prodCode);
				if (product == null) {
					// The first unknown code aborts the whole call with IllegalArgumentException.
					throw new IllegalArgumentException("No product with code " + prodCode);
				}
				products.add(product);
			}
		}
		return products;
	}

	private void saveDiscountAmounts(CampaignPromotion campaign, Map<String, BigDecimal> amounts) {
		// A null map leaves the amounts untouched, while an empty map deletes them all.
		if (amounts == null) {
			return;
		}
		for (CampaignPromotionDiscountAmount existing : campaignPromotionDiscountAmountDAO.findByCampaign(campaign)) {
			// For example, with EUR and USD stored and a map of {USD=5}, EUR is deleted and USD is
			// updated to 5. Stored amounts without a currency value are always removed.
			if (existing.getCurrencyValue() == null
					|| !amounts.containsKey(existing.getCurrencyValue().getCurrencyCode())) {
				campaignPromotionDiscountAmountDAO.delete(existing);
			}
		}
		for (Map.Entry<String, BigDecimal> entry : amounts.entrySet()) {
			CurrencyValue currency = currencyValueDAO.findByCurrencyCode(entry.getKey());
			if (currency == null) {
				// An unknown currency throws after earlier deletions and saves in this pass. These
				// all sit in the caller's transaction, which Spring by default rolls back on such
				// a runtime exception.
				throw new IllegalArgumentException("Unknown currency " + entry.getKey());
			}
			// An existing amount for the currency is updated in place, so this method keeps at
			// most one amount per currency for a campaign.
			CampaignPromotionDiscountAmount amount = campaignPromotionDiscountAmountDAO.findByCampaignAndCurrency(
					campaign, currency);
			if (amount == null) {
				amount = new CampaignPromotionDiscountAmount();
				amount.setCampaignPromotion(campaign);
				amount.setCurrencyValue(currency);
			}
			amount.setDiscountAmount(entry.getValue());
			campaignPromotionDiscountAmountDAO.save(amount);
		}
	}

	/**
	 * Throws TrialCodeInvalidException unless the campaign exists and today lies between its start
	 * (inclusive) and end (exclusive).
	 */
	private void checkCampaignCurrent(CampaignPromotion campaign, String code) {
		// The current time is taken once so that both comparisons use the same instant.
		Date now = new Date();
		if (campaign == null) {
			throw new TrialCodeInvalidException("Invalid promotion code " + code);
		}
		// A null start or end leaves that side open. An instant equal to the start is open, and an
		// instant equal to the end is closed.
		if ((campaign.getStartDate() != null && now.before(campaign.getStartDate()))
				|| (campaign.getEndDate() != null && !now.before(campaign.getEndDate()))) {
			throw new TrialCodeInvalidException("Promotion " + campaign.getCode() + " is not open");
		}
	}

	/**
	 * As checkCampaignCurrent, and throws TrialMaxAccountReachedException when maxAccounts tenants other
	 * than the given one (which may be null) already took the campaign.
	 */
	private void checkCampaignRedeemable(CampaignPromotion campaign, String code, Tenant tenant) {
		checkCampaignCurrent(campaign, code);
		Integer maxAccounts = campaign.getMaxAccounts();
		// A null or non-positive maxAccounts means no limit.
		if (maxAccounts == null || maxAccounts <= 0) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("campaign", campaign);
		// Tenant promotions are counted through their tokens, so redemptions by token and by
		// campaign code both count.
		String query = "select count(tp.id) from TenantPromotion tp where tp.promotionToken.campaignPromotion = :campaign";
		if (tenant != null && tenant.getId() != null) {
			query += " and tp.tenant.id <> :tenantId";
			params.put("tenantId", tenant.getId());
		}
		// For example, with maxAccounts 3, two other takers give 2 < 3 and the code is allowed; a
		// third makes 3 ≥ 3, and later attempts are refused.
		if (tenantPromotionDAO.findCountByQuery(query, params) >= maxAccounts) {
			throw new TrialMaxAccountReachedException("Promotion " + campaign.getCode() + " reached its maximum of "
					+ maxAccounts + " accounts");
		}
	}

	/**
	 * A token serves one account: it is used up once a tenant other than the given one (which may be
	 * null) took it.
	 */
	private void checkTokenRedeemable(PromotionToken token, Tenant tenant) {
		for (TenantPromotion taken : tenantPromotionDAO.findByPromotionToken(token)) {
			// A null tenant, or one without an id, is treated as a different tenant, so any
			// existing record makes the token used.
			if (tenant == null || tenant.getId() == null || taken.getTenant() == null
					|| !tenant.getId().equals(taken.getTenant().getId())) {
				throw new TrialCodeInvalidException("Promotion token " + token.getCode() + " is already used");
			}
		}
		// A token that is still unused fails anyway if its campaign has closed or reached its
		// account limit.
		checkCampaignRedeemable(token.getCampaignPromotion(), token.getCode(), tenant);
	}
}
