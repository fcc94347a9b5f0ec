package com.galvedex.model;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.galvedex.utils.CryptoUtils;

/**
 * A user of a tenant: the login (username, passwords, API and secret keys), the person's details,
 * the profile that gives its authorities, and its accounts on the service instances. A deleted user
 * keeps its row with the removed date set.
 */
@Entity
@Table(name = "users")
public class User extends EntityBase implements AccountHolder, Customizable, UserDetails {

	private static final long serialVersionUID = 1L;

	/**
	 * Password and authorization digests use UTF-8 bytes, so they do not depend on the platform's
	 * default charset.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * A fresh uuid is made for every new object. A loaded user gets its stored value. equals and
	 * hashCode rest on this field, so changing it on a user held in a hash set loses the user
	 * there.
	 */
	private String uuid = UUID.randomUUID().toString();

	private String username;

	private String firstName;

	private String lastName;

	private String title;

	private String phone;

	private String cryptedEmail;

	private String password;

	private String apiKey;

	private String cryptedSecretKey;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@ManyToOne
	@JoinColumn(name = "profile_id")
	private Profile profile;

	private boolean enabled;

	private boolean locked;

	private boolean emailVerified;

	private boolean trial;

	private int failedLoginAttempts;

	private Locale locale;

	private String timeZone;

	@Column(precision = 25, scale = 4)
	private BigDecimal spendBudget;

	/** Loaded with the user, since the services go through the handles of detached users too. */
	@OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Set<UserHandle> userHandles = new HashSet<UserHandle>();

	/**
	 * Loaded lazily, unlike userHandles. Reading it on a detached user needs the collection to
	 * have been loaded first.
	 */
	@OneToMany(mappedBy = "user")
	private Set<SpendAlertSubscription> spendAlertSubscriptions = new HashSet<SpendAlertSubscription>();

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by")
	private User updatedBy;

	/**
	 * A non-null value marks the user as deleted. enabled and locked do not look at it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	/**
	 * The password in the form the directory stores it; set with the clear password and written to
	 * the directory by the next create or update there, never to the database.
	 */
	@Transient
	private String ldapPassword;

	/**
	 * Transient: custom field values are not written with the user row.
	 */
	@Transient
	private Map<String, String> customFieldMap = new HashMap<String, String>();

	@Transient
	private Map<String, CustomField> customFieldInfo = new HashMap<String, CustomField>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * The value by which requests name this user: its uuid.
	 */
	public String getParam() {
		return uuid;
	}

	public String getUsername() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * First and last name, separated by a space.
	 */
	public String getName() {
		// Both parts null gives an empty string, never null. Only one part set gives that part
		// alone, with no space.
		StringBuilder name = new StringBuilder();
		if (firstName != null) {
			name.append(firstName);
		}
		if (lastName != null) {
			if (name.length() > 0) {
				name.append(' ');
			}
			name.append(lastName);
		}
		return name.toString();
	}

	public String getAccontHolderName() {
		return getName();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/** The e-mail address in plain text; it is stored encrypted as cryptedEmail. */
	public String getEmail() {
		// Unlike TenantHandle.getHandle, a null cryptedEmail goes to decrypt as it is.
		return CryptoUtils.decrypt(cryptedEmail, CryptoUtils.keyGenerationSeed);
	}

	public void setEmail(String email) {
		this.cryptedEmail = CryptoUtils.encrypt(email, CryptoUtils.keyGenerationSeed);
	}

	/**
	 * Sets the stored password and the directory's password from the clear text; the clear text
	 * itself is kept nowhere. Both hold the salted SHA-1 digest in the directory's {SSHA} form.
	 */
	public void setClearPassword(String clearPassword) {
		// The check comes before anything is changed, so a rejected call keeps the old password.
		if (clearPassword == null || clearPassword.length() == 0) {
			throw new IllegalArgumentException("The password must not be empty");
		}
		// Eight fresh random salt bytes are made per call, so the same password gives a different
		// stored string each time. Checking a password means hashing it again with the salt taken
		// from the stored value.
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		// The digest covers the password bytes first, then the salt.
		byte[] digest = digest("SHA-1", clearPassword.getBytes(UTF8), salt);
		// The SHA-1 digest is 20 bytes, plus 8 salt bytes, giving 28 bytes. Their Base64 form is
		// 40 characters, so the stored value is 46 characters. The salt is the last 8 decoded
		// bytes.
		byte[] digestAndSalt = new byte[digest.length + salt.length];
		System.arraycopy(digest, 0, digestAndSalt, 0, digest.length);
		System.arraycopy(salt, 0, digestAndSalt, digest.length, salt.length);
		this.password = "{SSHA}" + Base64.encodeBase64String(digestAndSalt);
		// ldapPassword is transient and set only here. On a loaded user it is null until a new
		// clear password is set.
		this.ldapPassword = this.password;
	}

	public String getPassword() {
		return password;
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/** The secret key in plain text; it is stored encrypted as cryptedSecretKey. */
	public String getSecretKey() {
		return CryptoUtils.decrypt(cryptedSecretKey, CryptoUtils.keyGenerationSeed);
	}

	public void setSecretKey(String secretKey) {
		this.cryptedSecretKey = CryptoUtils.encrypt(secretKey, CryptoUtils.keyGenerationSeed);
	}

	/**
	 * The authorization string of a link generated at the given time: a SHA-256 digest of the
	 * user's id, username, stored secret key and the time, in hex. The same user and time always
	 * give the same string, so a returned link can be checked by generating it again.
	 */
	public String getAuthorization(long generationTime) {
		// Uses the stored encrypted secret key. Setting a new secret key therefore changes the
		// string, and links generated before no longer match. The result is 64 hex characters,
		// from a 32-byte SHA-256 digest.
		String source = getId() + ":" + username + ":" + cryptedSecretKey + ":" + generationTime;
		return Hex.encodeHexString(digest("SHA-256", source.getBytes(UTF8), null));
	}

	/**
	 * A null salt digests the value alone. A missing algorithm is rethrown unchecked, since
	 * callers have no way to recover.
	 */
	private static byte[] digest(String algorithm, byte[] value, byte[] salt) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(value);
			if (salt != null) {
				md.update(salt);
			}
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm + " is not available", e);
		}
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	/**
	 * The channel the user came through: that of its tenant.
	 */
	public Channel getSourceChannel() {
		// A user without a tenant has no channel.
		return tenant == null ? null : tenant.getSourceChannel();
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	/**
	 * The authorities the user's profile grants.
	 */
	public Collection<GrantedAuthority> getAuthorities() {
		// A new list on each call. With no profile it is empty, never null.
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		if (profile != null) {
			for (ProfileAuthority profileAuthority : profile.getAuthorityList()) {
				authorities.add(profileAuthority.getAuthorityScope());
			}
		}
		return authorities;
	}

	/**
	 * The authorities the user's profile grants that belong to the given service.
	 */
	public List<Authority> getAuthorities(Service service) {
		List<Authority> authorities = new ArrayList<Authority>();
		// A null service or null profile gives an empty list.
		if (profile != null && service != null) {
			for (ProfileAuthority profileAuthority : profile.getAuthorityList()) {
				Authority authority = profileAuthority.getAuthorityScope();
				// Matches on service id only. Authorities tied to no service, or a service without
				// an id, are never returned.
				if (authority.getCpbmService() != null && service.getId() != null
						&& service.getId().equals(authority.getCpbmService().getId())) {
					authorities.add(authority);
				}
			}
		}
		return authorities;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Follows locked alone. enabled is reported separately through isEnabled.
	 */
	public boolean isAccountNonLocked() {
		return !locked;
	}

	/** A user's account holds no expiry. */
	public boolean isAccountNonExpired() {
		return true;
	}

	/** A user's password holds no expiry. */
	public boolean isCredentialsNonExpired() {
		return true;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public int getFailedLoginAttempts() {
		return failedLoginAttempts;
	}

	public void setFailedLoginAttempts(int failedLoginAttempts) {
		this.failedLoginAttempts = failedLoginAttempts;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public BigDecimal getSpendBudget() {
		return spendBudget;
	}

	public void setSpendBudget(BigDecimal spendBudget) {
		this.spendBudget = spendBudget;
	}

	public Set<UserHandle> getUserHandles() {
		return userHandles;
	}

	public void setUserHandles(Set<UserHandle> userHandles) {
		this.userHandles = userHandles;
	}

	public Set<SpendAlertSubscription> getSpendAlertSubscriptions() {
		return spendAlertSubscriptions;
	}

	public void setSpendAlertSubscriptions(Set<SpendAlertSubscription> spendAlertSubscriptions) {
		this.spendAlertSubscriptions = spendAlertSubscriptions;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getRemoved() {
		return removed;
	}

	public void setRemoved(Date removed) {
		this.removed = removed;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}

	public Map<String, String> getCustomFieldMap() {
		return customFieldMap;
	}

	public void setCustomFieldMap(Map<String, String> customFieldMap) {
		this.customFieldMap = customFieldMap;
	}

	public Map<String, CustomField> getCustomFieldInfo() {
		return customFieldInfo;
	}

	public void setCustomFieldInfo(Map<String, CustomField> customFieldInfo) {
		this.customFieldInfo = customFieldInfo;
	}

	/**
	 * Two users are the same when their uuids are: copies loaded in other sessions, and the
	 * principal of the security context, compare equal to the managed instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof User)) {
			return false;
		}
		// Only the uuid is compared. A user with a null uuid equals no other instance.
		String otherUuid = ((User) obj).getUuid();
		return getUuid() != null && getUuid().equals(otherUuid);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null uuid hashes to 0.
		return getUuid() == null ? 0 : getUuid().hashCode();
	}
}
