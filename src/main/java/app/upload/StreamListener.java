/*
 * Response listener typed for responses read as an InputStream.
 */
package app.upload;

import java.io.InputStream;

public interface StreamListener extends ResponseListener<InputStream> {

}
