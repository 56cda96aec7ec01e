/*
 * Catalog of numbered status and error codes, each pairing a fixed integer id with a Spanish
 * message for display. The constants are grouped by id range. Ids 0 to 6 cover request and
 * transaction status. Ids 10 to 29 cover payment and account states, and 30 to 36 cover digital
 * signature checks. Ids 100 to 130 cover signer-side failures, and 1000 means no error. Callers
 * pick a constant and read getId and getMessage; the enum holds no mutable state.
 */
package py.com.sif.signer.exception;

public enum SIFError {

  /**
   * Ids are explicit and not contiguous, so a constant's ordinal() differs from its id. For
   * example, WRONG_SOURCE_ACCOUNT has ordinal 7 but id 10. Not every entry is a failure: ORDER_OK,
   * QUERY_OK and ACCOMPLISHED_TRANSFER report success.
   */
  ORDER_OK(0, "Orden de Transferencia completada correctamente"), PENDING_REQUEST(1,
      "Petición registrada correctamente y pendiente de procesamiento"), INCORRECT_PARAMETERS(2,
          "Faltan parámetros o son incorrectos"), REGISTER_ERROR(3,
              "Error registrando transacción. Intentelo más tarde"), ALREADY_REGISTERED_ORDER(4,
                  "Orden de Transferencia ya registrada previamente"), TRANSACCION_ID_INEXISTENT(5,
                      "transactId inexistente"), SECURITY_ERROR(6,
                          "Error de seguridad. No se ha podido desencriptar la clave y/o el mensaje."),

  // Errores de pagos
  WRONG_SOURCE_ACCOUNT(10, "La cuenta origen es incorrecta"), WRONG_TARGET_ACCOUNT(11,
      "La cuenta destino es incorrecta"), WRONG_TARGET_BANK_CODE(12,
          "El código de banco destino es incorrecto"), PROCESSING(13,
              "En proceso"), SIGNATURE_VERIFICATION_PENDING(14,
                  "Pendiente de Verificar Firmas"), SIGNERS_ERROR(15,
                      "Error en Firmantes"), REJECTED_TRANSFER(16,
                          "Transferencia Rechazada"), ACCOMPLISHED_TRANSFER(17,
                              "Transferencia Realizada"), QUERY_OK(18,
                                  "Consulta realizada correctamente"), WRONG_OPERATION_DATE(19,
                                      "Fecha de Operación de la cuenta es menor a la Apertura"),
  /**
   * Ids 20 to 29 cover account locks, insufficient funds and the pending, sent, cancelled or
   * rejected states of a credit account.
   */
  TOTAL_ACCOUNT_LOCK(20,
      "La operación no puede realizarse. Existe un Bloqueo Total de la Cuenta"), CANCELLED_ACCOUNT(21,
          "Cuenta Cancelada"), DEBIT_ACCOUNT_WITH_NO_FUNDS(22,
              "La Cuenta Débito no posee Fondos Suficientes"), CREDIT_LOCK(23,
                  "Bloqueo al Crédito"), PENDING_ACCOUNT_ACTIVATION(24,
                      "Pendiente Activación de Cuenta"), DEBIT_LOCK(25,
                          "Bloqueo al Débito"), CREDIT_ACCOUNT_TRANSFER_PENDING(26,
                              "Cuenta Crédito Pendiente de Envío"), CREDIT_ACCOUNT_CANCELLED(27,
                                  "Cuenta Crédito Anulada"), CREDIT_ACCOUNT_REJECTED(28,
                                      "Cuenta Crédito Rechazada"), CREDIT_ACCOUNT_TRANSFER_SENT(29,
                                          "Cuenta Crédito Enviada"),

  // Errores de Firma Digital
  WRONG_XML_FORMAT(30, "El formato XML es incorrecto"), NOT_SIGNED_XML(31,
      "El XML no está firmado"), WRONG_SIGNATURE(32,
          "Alguna de las firmas del XML no son correctas"), DATA_INTEGRITY_ERROR(33,
              "Error de integridad de los datos"), NOT_RECOGNIZED_AUTHORITY(34,
                  "La/s Autoridad de Certificación de algún/os firmante/s no es reconocida"), SOME_CERTICATES_ARE_REVOKED(35,
                      "Alguno/s certificado/s ha/n sido revocado/s"), CANNOT_PROVE_CERTIFICATE_REVOCATION(
                          36,
                          "No se ha podido comprobar la revocación de algún/os certificado/s"),


  // Errores de Sif Signer
  FILE_NOT_FOUND(100,
      "Archivo no encontrado"), SAX_EXCEPTION(101, "Error al convertir archivo a documento"), IO_EXCEPTION(
          102, "Error al leer el archivo"), PARSE_EXCEPTION(103,
              "Error al analizar el archivo"), DOCUMENT_NOT_SIGNED(104,
                  "Documento no firmado"), CANNOT_ACCESS_CERTIFICATE_FACTORY(105,
                      "No se puede acceder a la fábrica de certificados"), WRONG_CERTIFICATE(107,
                          "No se puede generar el certificado"), WRONG_CRL(108,
                              "No se puede obtener la Lista de Certificados Revocados"), WRONG_JSON_DOCUMENT(
                                  109,
                                  "El documento JSON es inválido"), WRONG_JSON_MAPPING(110,
                                      "El mapeo del JSON es inválido"), WRONG_KEYSTORE(120,
                                          "No se pudo acceder al almacen de claves. Verifique que el token esté insertado y que la clave sea correcta."),
  /**
   * In the signer range the ids skip 106 and jump to 120 and 130. NO_ERROR uses 1000, which lies
   * outside every range above. The comma before the semicolon is legal Java and lets new constants
   * be appended.
   */
  SIGNATURE_ALREADY_USED(130, "Este usuario ya firmó el documento"), NO_ERROR(1000,
      "Sin error"), ;

  /**
   * Numeric code returned by getId. The compiler does not enforce uniqueness, but each id declared
   * above is distinct.
   */
  private final int id;

  /**
   * Spanish text returned unchanged by getMessage.
   */
  private final String message;

  /**
   * Enum constructors are implicitly private, so the set of codes is fixed to the constants
   * declared above.
   */
  SIFError(int id, String message) {
    this.id = id;
    this.message = message;
  }

  /**
   * Use this id, not ordinal() or name(), when a numeric code is stored or compared, since id and
   * ordinal diverge from the eighth constant on.
   */
  public int getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

}
