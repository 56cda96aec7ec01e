package py.com.sif.signer.entities;

/**
 * Width, height, padding, x and y fall back to defaults when null. fontSize has no default, and
 * lastPage falls back to "S".
 */
public class SIFRequestMessage {

  /**
   * These are instance fields, not static, and serve only as fallbacks for the getters: a 200 by
   * 100 stamp at (10, 10) with padding 10.
   */
  final Integer DEFAULT_WIDTH = 200;

  final Integer DEFAULT_HEIGHT = 100;

  final Integer DEFAULT_PADDING = 10;

  final Integer DEFAULT_X = 10;

  final Integer DEFAULT_Y = 10;

  private String name;

  private String operation;

  private String value;

  private String signatureType;

  private String detachedRootTagName;

  private String message;

  private Integer width;

  private Integer height;

  private Integer padding;

  private Integer x;

  private Integer y;

  private Integer fontSize;

  private String lastPage;

  private String version;


  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Texto que aparecerá dentro del Signature Stamp.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Texto que aparecerá dentro del Signature Stamp.
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Ancho del Signature Stamp.
   */
  public Integer getWidth() {
    // Passing null to setWidth brings back the default of 200. The height, padding, x and y
    // setters behave the same way.
    return width != null ? width : DEFAULT_WIDTH;
  }

  /**
   * Ancho del Signature Stamp.
   */
  public void setWidth(Integer width) {
    this.width = width;
  }

  /**
   * Altura del Signature Stamp.
   */
  public Integer getHeight() {
    return height != null ? height : DEFAULT_HEIGHT;
  }

  /**
   * Altura del Signature Stamp.
   */
  public void setHeight(Integer height) {
    this.height = height;
  }

  /**
   * Padding o separación del border del Signature Stamp y el contenido.
   */
  public Integer getPadding() {
    return padding != null ? padding : DEFAULT_PADDING;
  }

  /**
   * Padding o separación del border del Signature Stamp y el contenido.
   */
  public void setPadding(Integer padding) {
    this.padding = padding;
  }

  /**
   * Posición X del Signature Stamp. Empezando desde el margen inferior izquierda del documento.
   */
  public Integer getX() {
    return x != null ? x : DEFAULT_X;
  }

  /**
   * Posición X del Signature Stamp. Empezando desde el margen inferior izquierda del documento.
   */
  public void setX(Integer x) {
    this.x = x;
  }

  /**
   * Posición Y del Signature Stamp. Empezando desde el margen inferior izquierda del documento.
   */
  public Integer getY() {
    return y != null ? y : DEFAULT_Y;
  }

  /**
   * Posición Y del Signature Stamp. Empezando desde el margen inferior izquierda del documento.
   */
  public void setY(Integer y) {
    this.y = y;
  }

  /**
   * Nombre con el que se mostrará la firma digital en el documento.
   */
  public String getName() {
    return name;
  }

  /**
   * Nombre con el que se mostrará la firma digital en el documento.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Especifíca la operación. Podría ser: SIGN: Realizar la firma. GENERATE_HASH: Generar el hash
   * del contenido.
   */
  public String getOperation() {
    return operation;
  }

  /**
   * Especifíca la operación. Podría ser: SIGN: Realizar la firma. GENERATE_HASH: Generar el hash
   * del contenido.
   */
  public void setOperation(String operation) {
    this.operation = operation;
  }

  /**
   * Especifíca el valor para cada operación. Si es "SIGN" podría ser: VISIBLE: El certificado
   * quedará visible en el documento. INVISIBLE: No aparecerá la firma en el documento. Si es
   * "GENERATE_HASH" podría ser: Algoritmo usado para generar el Hash, las opciones son "SHA256" u
   * "MD5"
   */
  public String getValue() {
    return value;
  }

  /**
   * Especifíca el valor para cada operación. Si es "SIGN" podría ser: VISIBLE: El certificado
   * quedará visible en el documento. INVISIBLE: No aparecerá la firma en el documento. Si es
   * "GENERATE_HASH" podría ser: Algoritmo usado para generar el Hash, las opciones son "SHA256" u
   * "MD5"
   */
  public void setValue(String value) {
    this.value = value;
  }

  public String getSignatureType() {
    return signatureType;
  }

  public void setSignatureType(String signatureType) {
    this.signatureType = signatureType;
  }

  public String getDetachedRootTagName() {
    return detachedRootTagName;
  }

  public void setDetachedRootTagName(String detachedRootTagName) {
    this.detachedRootTagName = detachedRootTagName;
  }

  /**
   * El tamaño de la fuente del mensaje que se mostrará dentro del Signature Stamp.
   */
  public Integer getFontSize() {
    // Unlike the other stamp values, this can return null, so callers must handle a missing font
    // size.
    return fontSize;
  }

  /**
   * El tamaño de la fuente del mensaje que se mostrará dentro del Signature Stamp.
   */
  public void setFontSize(Integer fontSize) {
    this.fontSize = fontSize;
  }


  public String getLastPage() {
    // An unset lastPage reads as "S". Any value that was set is returned unchanged.
    return lastPage == null ? "S" : lastPage;
  }

  public void setLastPage(String lastPage) {
    this.lastPage = lastPage;
  }

  @Override
  public String toString() {
    // Prints the raw fields rather than the getters, so unset values show as null instead of their
    // defaults.
    return "SIFRequestMessage [name=" + name + ", operation=" + operation + ", value=" + value
        + ", signatureType=" + signatureType + ", detachedRootTagName=" + detachedRootTagName
        + ", message=" + message + ", width=" + width + ", height=" + height + ", padding="
        + padding + ", x=" + x + ", y=" + y + ", fontSize=" + fontSize + ", lastPage=" + lastPage
        + ", version=" + version + "]";
  }



}
