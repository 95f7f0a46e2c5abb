/*
 * Builds a new CfsEndpointInfo on each call from the data source name and database key.
 */
package oracle.retail.xcenter.datasource;

import java.io.IOException;

import oracle.retail.cfs.datasource.CfsEndpointInfo;

public class EndpointInfoFactory {
    
    public static EndpointInfo getInfo(String argDataSource, String argDbKey) throws IOException {
        return new CfsEndpointInfo(argDataSource, argDbKey);
    }
    
}
