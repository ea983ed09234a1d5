/*
 * Response listener typed for responses read as a String.
 */
package app.upload;

public interface StringListener extends ResponseListener<String> {

}
