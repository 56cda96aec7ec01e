/*
 * Marks whether an XMLProcessor source string is a file path or XML text; instances compare by
 * identity.
 */
package py.com.sif.signer.xml;

public final class XMLType {

   private String type;
   public static final XMLType XML_TEXT = new XMLType("XML_TEXT");
   public static final XMLType XML_FILE = new XMLType("XML_FILE");

   public XMLType(String type){
      this.type = type;
   }

   @Override
   public String toString(){
      return type;
   }
}
