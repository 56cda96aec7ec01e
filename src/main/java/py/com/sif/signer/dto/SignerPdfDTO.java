/*
 * Carries the result of a PDF signing: the output bytes, a signature count and the signer's
 * certificate attributes as a key-to-value map.
 */
package py.com.sif.signer.dto;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class SignerPdfDTO {

  private ByteArrayOutputStream baos;

  private int signaturesCount;

  private Map<String, String> signerData;


  public ByteArrayOutputStream getBaos() {
    // The buffer is created lazily on first access, so this getter never returns null.
    if (baos == null) {
      baos = new ByteArrayOutputStream();
    }
    return baos;
  }

  public void setBaos(ByteArrayOutputStream baos) {
    this.baos = baos;
  }

  /**
   * Returns the "CN" entry, or null when no map is set or the key is absent; the two getters below
   * do the same for "SERIALNUMBER" and "O".
   */
  public String getSignerName() {
    if (signerData == null) {
      return null;
    }
    return signerData.get("CN");
  }

  public String getSignerDocument() {
    if (signerData == null) {
      return null;
    }
    return signerData.get("SERIALNUMBER");
  }

  public String getSignerCompany() {
    if (signerData == null) {
      return null;
    }
    return signerData.get("O");
  }

  public int getSignaturesCount() {
    return signaturesCount;
  }

  public void setSignaturesCount(int signaturesCount) {
    this.signaturesCount = signaturesCount;
  }

  public Map<String, String> getSignerData() {
    return signerData;
  }

  public void setSignerData(Map<String, String> signerData) {
    this.signerData = signerData;
  }
}
