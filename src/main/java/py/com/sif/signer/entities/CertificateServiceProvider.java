/*
 * Holds a settable array of SignerAuthority entries; the getter returns the stored array itself.
 */
package py.com.sif.signer.entities;

public class CertificateServiceProvider {

  private SignerAuthority[] authorities;

  public SignerAuthority[] getAuthorities() {
    return authorities;
  }

  public void setAuthorities(SignerAuthority[] authorities) {
    this.authorities = authorities;
  }

}
