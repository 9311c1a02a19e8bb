/*
 * Empty placeholder type with no fields or behaviour.
 */
package dorvotro;

public class Extra {

}
