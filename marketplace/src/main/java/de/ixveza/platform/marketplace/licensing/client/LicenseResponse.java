package de.ixveza.platform.marketplace.licensing.client;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Response fields are fixed at construction. Only the invalid and outdated flags and the request
 * change afterwards, and once set those flags are never cleared.
 */
public final class LicenseResponse {
  // this must be safe against tampering
  private final Authorization authorization;
  private final Validity validity;
  private final String licenseTypeId;
  private final LicenseType licenseType;
  private final String userId;
  private final Calendar checkedOutUntil;
  private final Calendar checkedOutAt;
  private final int timeDelta;
  private final UUID uniqueUserId;
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final long checkoutId;

  // these are not checked against the token
  private final String featureId;
  private final String version;
  private final String responseDetails;

  // signed jwt string
  private final String token;

  /**
   * If set to <code>true</code> this response is invalid.
   */
  private boolean invalid = false;

  /**
   * If set to <code>true</code> this response is outdated.
   */
  private boolean outdated = false;

  /**
   * The license request for which this response was received.
   */
  private LicenseRequest licenseRequest;

  /**
   * Constructs the response object.
   *
   * @param pstAuthorization the authorization status
   * @param pstValidity      the license status
   * @param featureId        the feature which the license status applies to
   * @param reponseDetails   if the license status is invalid this field contains details why the license status is invalid
   */
  LicenseResponse(final Authorization pstAuthorization, final Validity pstValidity, final String featureId,
                  final String version, final String reponseDetails) {
    // Builds a response without a token or times. timeDelta is 0 and checkoutId is -1. Because
    // licenseTypeId and checkedOutUntil are null, a LICENSED validity throws here.
    this(null, pstAuthorization, pstValidity, null, null, null, featureId, version, null, null, null, null, 0, null, -1, reponseDetails);
  }

  /**
   * Reads the fields from the token claims without checking the signature; isValid does that.
   * Times use the pattern "HH:mm:ss z dd.MM.yyyy" in the US locale: time, zone, then
   * day.month.year.
   */
  protected static LicenseResponse toLicenseResponse(final DecodedJWT jwt, final UUID uniqueUserId) throws ParseException {

    final String token = jwt.getToken();

    final Validity validity = jwt.getClaim("validity").as(Validity.class);
    final Authorization authorization = jwt.getClaim("authorization").as(Authorization.class);
    LicenseType licenseType = null;
    final Claim licenseTypeClaim = jwt.getClaim("licenseType");
    if (!licenseTypeClaim.isNull()) {
      licenseType = licenseTypeClaim.as(LicenseType.class);
    }
    Calendar checkedOutUntil = null;
    // validFrom and validUntil keep the current time when their claim is absent, so they are never
    // null on this path.
    final Calendar validUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    final Calendar validFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss z dd.MM.yyyy", Locale.US);
    Calendar checkedOutAt;
    final Claim checkedOutAtClaim = jwt.getClaim("checkedOutAt");
    if (checkedOutAtClaim != null && !checkedOutAtClaim.isNull()) {
      checkedOutAt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      checkedOutAt.setTime(format.parse(checkedOutAtClaim.asString()));
    } else {
      // Without the claim the check-out time is now, in the default time zone. The age checks then
      // count from now.
      checkedOutAt = Calendar.getInstance();
    }


    final Claim checkedOutUntilClaim = jwt.getClaim("checkedOutUntil");
    if (checkedOutUntilClaim != null && !checkedOutUntilClaim.isNull()) {
      checkedOutUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      checkedOutUntil.setTime(format.parse(checkedOutUntilClaim.asString()));
    }

    final Claim validFromClaim = jwt.getClaim("validFrom");
    if (validFromClaim != null && !validFromClaim.isNull()) {
      validFrom.setTime(format.parse(validFromClaim.asString()));
    }

    final Claim validUntilClaim = jwt.getClaim("validUntil");
    if (validUntilClaim != null && !validUntilClaim.isNull()) {
      validUntil.setTime(format.parse(validUntilClaim.asString()));
    }

    final Claim checkoutIdClaim = jwt.getClaim("checkoutId");
    long checkoutId = -1;
    if (checkoutIdClaim != null && !checkoutIdClaim.isNull()) {
      checkoutId = checkoutIdClaim.asLong();
    }

    // A missing or non-integer timeDelta claim gives null, which the constructor stores as 0.
    return new LicenseResponse(token, authorization, validity, licenseType, jwt.getClaim("user").asString(), jwt.getClaim("licenseTypeId").asString(), jwt.getClaim("solutionFeatureId").asString(), jwt.getClaim("version").asString(), checkedOutAt,
        checkedOutUntil, validFrom, validUntil, jwt.getClaim("timeDelta").asInt(), uniqueUserId, checkoutId, null);
  }

  /**
   * Constructs the response object from all of its values.
   */
  private LicenseResponse(final String token, final Authorization pstAuthorization, final Validity pstValidity, final LicenseType licenseType,
                          final String userId, final String licenseTypeId, final String featureId, final String version, final Calendar checkedOutAt,
                          final Calendar checkedOutUntil, final Calendar validFrom, final Calendar validUntil, final Integer timeDelta, final UUID uniqueUserId,
                          final long checkoutId, final String reponseDetails) {
    // A LICENSED response needs licenseTypeId, checkedOutUntil, validUntil, licenseType and
    // timeDelta, and a FLOATING license also needs a checkoutId of 0 or more. Any other validity
    // must have no checkedOutUntil.
    if (pstValidity == null) {
      throw new IllegalArgumentException("Validity must not be null");
    }

    // Check if all parameters are set depending on the validity
    if (pstValidity == Validity.LICENSED) {
      if (licenseTypeId == null || checkedOutUntil == null || validUntil == null || licenseType == null || timeDelta == null) {
        throw new IllegalArgumentException("Parameters may not be null if license is valid.");
      }
      if (licenseType == LicenseType.FLOATING && checkoutId < 0) {
        throw new IllegalArgumentException("Internal error: floating licenses must be checked out with id.");
      }
    } else {
      if (checkedOutUntil != null) {
        throw new IllegalArgumentException("Parameters must be null if license is invalid.");
      }
    }
    this.validity = pstValidity;
    this.authorization = pstAuthorization;
    this.userId = userId;
    this.uniqueUserId = uniqueUserId;
    this.licenseType = licenseType;
    this.licenseTypeId = licenseTypeId;
    this.featureId = featureId;
    this.version = version;
    this.checkedOutUntil = checkedOutUntil;
    // A null check-out time means now, so checkAge counts from construction.
    if (checkedOutAt == null) {
      this.checkedOutAt = Calendar.getInstance();
    } else {
      this.checkedOutAt = checkedOutAt;
    }
    this.validFrom = validFrom;
    this.validUntil = validUntil;
    this.token = token;
    this.checkoutId = checkoutId;
    this.timeDelta = timeDelta == null ? 0 : timeDelta;

    this.responseDetails = reponseDetails;
  }

  /**
   * Returns the validity status.
   *
   * @return the validity status
   */
  public Validity getValidity() {
    return validity;
  }

  /**
   * Returns the authorization status.
   *
   * @return the authorization status
   */
  public Authorization getAuthorization() {
    return authorization;
  }

  /**
   * Returns the user id.
   *
   * @return the user id
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Returns the unique user id.
   *
   * @return the unique user id
   */
  public String getUniqueUserId() {
    return uniqueUserId == null ? null : uniqueUserId.toString();
  }

  /**
   * Returns the license type.
   *
   * @return the license type
   */
  public LicenseType getLicenseType() {
    return licenseType;
  }

  /**
   * Returns the id of the license.
   *
   * @return the id of the license
   */
  public String getLicenseTypeId() {
    return licenseTypeId;
  }

  /**
   * Returns the feature id.
   *
   * @return the feature id
   */
  public String getFeatureId() {
    return featureId;
  }

  /**
   * Returns the version of the product.
   *
   * @return the version of the product
   */
  public String getVersion() {
    return version;
  }


  /**
   * Returns the checked out until time stored in the response.
   *
   * @return the checked out until time stored in the response
   */
  private Calendar getCheckedOutUntil() {
    return checkedOutUntil;
  }

  /**
   * Returns the checked out until time.
   *
   * @return the checked out until time
   */
  public Date getLocalCheckedOutUntil() {
    if (checkedOutUntil == null) {
      return null;
    }
    Calendar localCheckedOutUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    localCheckedOutUntil.setTime(checkedOutUntil.getTime());
    // timeDelta is in seconds. A checkedOutUntil of 12:00:00 with a timeDelta of -30 gives
    // 11:59:30.
    localCheckedOutUntil.add(Calendar.SECOND, timeDelta); // shift by the time delta given in the token
    return localCheckedOutUntil.getTime();
  }

  /**
   * Returns the time from which on this response is valid.
   *
   * @return the time from which on this response is valid
   */
  public final Date getValidFrom() {
    if (validFrom == null) {
      return null;
    }
    return validFrom.getTime();
  }

  /**
   * Returns the time until which this response is valid.
   *
   * @return the time until which this response is valid
   */
  public final Date getValidUntil() {
    if (validUntil == null) {
      return null;
    }
    return validUntil.getTime();
  }

  /**
   * Returns the local checkedOutAt time stored in the response.
   * Must only be used internally.
   *
   * @return - the local checkedOutAt time stored in the response.
   */
  private final Calendar getCheckedOutAt() {
    return checkedOutAt;
  }

  /**
   * Returns the checked out id - or -1 if this is not a floating license.
   *
   * @return the checked out id
   */
  public final long getCheckoutId() {
    return checkoutId;
  }

  /**
   * Check the age of the response.
   * If the age is not acceptable the response is marked as outdated.
   *
   * @return <code>false</code> if the response is invalid or outdated
   */
  final boolean checkAge() {
    // A LICENSED response becomes outdated 15 minutes (900 s) after check-out, and any other
    // validity after 15 s. An EXPIRED response checked out 20 s ago is marked outdated.
    if (getCheckedOutAt() != null) {
      long diff = Calendar.getInstance().getTimeInMillis() - getCheckedOutAt().getTimeInMillis();
      long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
      switch (getValidity()) {
        case LICENSED:
          if (seconds >= 15 * 60) {
            outdated = true;
          }
          break;
        default:
          if (seconds >= 15) {
            outdated = true;
          }
          break;
      }
    }

    return !(invalid || outdated);
  }

  /**
   * Check the validity of the response.
   * If the validity is not acceptable the response is marked as outdated.
   *
   * @return <code>false</code> if the response is invalid or outdated
   */
  final boolean checkValidity(long checkoutDurationMinutes) {
    // Only a LICENSED response whose validUntil lies past checkedOutUntil, so that the check-out
    // could run longer, can be marked outdated here. The gap is the requested duration minus the
    // check-out time left. With 60 minutes requested and 40 left the gap is 1200 s, which reaches
    // 900 s, so it is outdated. With 50 minutes left the gap is 600 s, and it is kept.
    switch (getValidity()) {
      case LICENSED:
        if (getCheckedOutUntil() != null && getValidUntil() != null) {
          if (getValidUntil().after(getCheckedOutUntil().getTime())) {
            long validityInMillis = getCheckedOutUntil().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            long requestedValidityInMillis = TimeUnit.MINUTES.toMillis(checkoutDurationMinutes);
            long validityGap = TimeUnit.MILLISECONDS.toSeconds(requestedValidityInMillis - validityInMillis);
            if (validityGap >= (15 * 60)) {
              outdated = true;
            }
          }
        }
        break;
      default:
        break;
    }

    return !(invalid || outdated);
  }

  /**
   * Return the response details.
   *
   * @return the additional details in the response
   */
  public final String getResponseDetails() {
    return responseDetails;
  }

  /**
   * Returns the JWT token which represents this LisenseResponse.
   *
   * @return the jwt token
   */
  final String getToken() {
    return token;
  }

  /**
   * Sets the LicenseRequest
   */
  final void setLicenseRequest(LicenseRequest licenseRequest) {
    this.licenseRequest = licenseRequest;
  }

  /**
   * Returns the LicenseRequest
   */
  public final LicenseRequest getLicenseRequest() {
    return licenseRequest;
  }

  /**
   * Invalidates the response.
   */
  final void invalidate() {
    invalid = true;
  }

  /**
   * @return <code>true</code> if the response is outdated
   */
  public final boolean isOutdated() {
    return outdated;
  }

  /**
   * @return <code>true</code> if this response is valid
   */
  public final boolean isValid() {
    if (invalid) {
      return false;
    }

    // Without a token nothing is checked, and the response counts as valid unless it has been
    // invalidated.
    if (token != null) {
      try {
        // The signature must verify as RS256 against the certificate bundled on the class path,
        // with the given issuer. An error of any of the caught kinds makes the response invalid.
        try (InputStream resourceAsStream = LicensingClient.class.getClassLoader().getResourceAsStream("de/ixveza/platform/marketplace/licensing/client/ixveza.crt")) {
          CertificateFactory fact = CertificateFactory.getInstance("X.509");
          X509Certificate cer = (X509Certificate) fact.generateCertificate(resourceAsStream);
          RSAPublicKey publicKey = (RSAPublicKey) cer.getPublicKey();
          Algorithm algorithm = Algorithm.RSA256(publicKey, null);
          JWTVerifier verifier = JWT.require(algorithm).withIssuer("marketplace.ixveza.de").build();
          verifier.verify(token);
        }
      } catch (IllegalArgumentException | JWTVerificationException | IOException | CertificateException exception) {
        // Any kind of error during the verification of the signature makes the response invalid.
        return false;
      }

      try {
        // With the signature accepted, each stored field is compared with its claim, so that a
        // field differing from the signed token makes the response invalid.
        DecodedJWT decodedJWT = JWT.decode(token);

        // Check validity
        Authorization decoded_authorization = decodedJWT.getClaim("authorization").as(Authorization.class);
        if (!getAuthorization().equals(decoded_authorization)) {
          return false;
        }
        Validity decoded_validity = decodedJWT.getClaim("validity").as(Validity.class);
        if (!getValidity().equals(decoded_validity)) {
          return false;
        }
        Claim licenseTypeClaim = decodedJWT.getClaim("licenseType");
        // The license type is compared only when the token carries it.
        if (!licenseTypeClaim.isNull()) {
          LicenseType decoded_licenseType = licenseTypeClaim.as(LicenseType.class);
          if (!getLicenseType().equals(decoded_licenseType)) {
            return false;
          }
        }

        // Check that the times match the ones in the token
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss z dd.MM.yyyy", Locale.US);

        Claim checkedOutAtClaim = decodedJWT.getClaim("checkedOutAt");
        if (checkedOutAtClaim != null && !checkedOutAtClaim.isNull()) {
          Calendar decoded_checkedOutAt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          decoded_checkedOutAt.setTime(format.parse(checkedOutAtClaim.asString()));
          // Calendar.equals also compares the time zone and other calendar settings, not just the
          // instant. That is why both sides are built in UTC.
          if (!getCheckedOutAt().equals(decoded_checkedOutAt)) {
            return false;
          }
        }

        Claim checkedOutUntilClaim = decodedJWT.getClaim("checkedOutUntil");
        if (checkedOutUntilClaim != null && !checkedOutUntilClaim.isNull()) {
          Calendar decoded_checkedOutUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          decoded_checkedOutUntil.setTime(format.parse(checkedOutUntilClaim.asString()));
          if (!getCheckedOutUntil().equals(decoded_checkedOutUntil)) {
            return false;
          }
        }

        Claim validFromClaim = decodedJWT.getClaim("validFrom");
        if (validFromClaim != null && !validFromClaim.isNull()) {
          Date decoded_validFrom = format.parse(validFromClaim.asString());
          // validFrom and validUntil are compared as Dates, so only the instant has to match.
          if (!getValidFrom().equals(decoded_validFrom)) {
            return false;
          }
        }

        Claim validUntilClaim = decodedJWT.getClaim("validUntil");
        if (validUntilClaim != null && !validUntilClaim.isNull()) {
          Date decoded_validUntil = format.parse(validUntilClaim.asString());
          if (!getValidUntil().equals(decoded_validUntil)) {
            return false;
          }
        }

        Claim checkoutIdClaim = decodedJWT.getClaim("checkoutId");
        if (checkoutIdClaim != null && !checkoutIdClaim.isNull()) {
          long decoded_checkoutId = checkoutIdClaim.asLong();
          if (getCheckoutId() != decoded_checkoutId) {
            return false;
          }
        }
      } catch (IllegalArgumentException | JWTVerificationException | ParseException ex) {
        // Internal error - the signature was correct, but the token could not be read.
        return false;
      }
    }
    return true;
  }

  /**
   * The authorization states.
   */
  public enum Authorization {
    /**
     * The authentication token is invalid or null.
     */
    NOT_AUTHENTICATED,
    /**
     * The authentication token is not verified.
     */
    NOT_VERIFIED,
    /**
     * The user is authenticated and authorized.
     */
    AUTHORIZED
  }

  /**
   * The validity states.
   */
  public enum Validity {
    /**
     * The user successfully checked out the licensed product.
     */
    LICENSED,
    /**
     * The users license expired.
     */
    EXPIRED,
    /**
     * The product is not licensed.
     */
    UNLICENSED,
    /**
     * The product is not licensed in the version.
     */
    UNLICENSED_VERSION,
    /**
     * Validity of response failed, because the requested number of floating licenses is exceeded.
     */
    LIMIT_EXCEEDED,
    /**
     * This request was done via a product token and there was no user token provided with the request.
     */
    UNAUTHORIZED_REQUEST,
    /**
     * There is no solution feature with the requested id.
     */
    UNKNOWN_FEATURE,
    /**
     * A directly or indirectly used solution feature that requires a web service call has been checked out already for a different user.
     */
    INVALID_API_USAGE,
    /**
     * The client must wait and make a new request.
     */
    WAIT,
    /**
     * The request failed because the IP address from which the request was initiated does not lie in the approved IP address range.
     */
    WRONG_IP_RANGE;
  }

  /**
   * The license types.
   */
  public enum LicenseType {
    /**
     * It is a trial license.
     */
    TRIAL,
    /**
     * It is a personal named license that only can be used by this user.
     */
    PERSONAL,
    /**
     * It is a floating license. Only a limited number of floating licenses exists and only this number of floating licenses
     * can be checked out at the same time.
     */
    FLOATING
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Feature: ");
    sb.append(getFeatureId());
    sb.append(", Checked out at: ");
    sb.append(getCheckedOutAt().getTime());
    sb.append(", Checkout out until: ");
    // checkedOutUntil is null for every validity except LICENSED.
    sb.append(getCheckedOutUntil() == null ? null : getCheckedOutUntil().getTime());
    return sb.toString();
  }
}
