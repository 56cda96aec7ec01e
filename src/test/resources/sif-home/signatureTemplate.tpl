Firmado por <CN>_Documento <SERIALNUMBER>_<O>
