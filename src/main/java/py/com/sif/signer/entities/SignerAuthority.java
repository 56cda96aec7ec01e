/*
 * Mutable holder for an authority's name, common name and URL. Unlike Signer's text fields, these
 * start as null, so getters return null until set.
 */
package py.com.sif.signer.entities;

public class SignerAuthority {

	private String name;

	private String commonName;

	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
