/*
 * Tags each attachment as a named file or an inline cid image.
 */
package prineren;

public enum Anexo{

    ARQUIVO, LAYOUT
   
}
