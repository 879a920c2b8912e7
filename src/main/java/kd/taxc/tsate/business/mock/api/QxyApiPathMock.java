/*
 * Stores and fetches mock responses for API paths, either for the current trace only or shared
 * globally.
 */
package kd.taxc.tsate.business.mock.api;

import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.mock.MockSupportByTranceId;

public class QxyApiPathMock {
    private MockSupportByTranceId mockSupport=new MockSupportByTranceId();




    public void setMockInfo(boolean globalShare,String path, String rep){
        // The mode is set on the shared mockSupport before every write or read because the flag
        // stays set between calls.
        mockSupport.setIgnoreTrace(globalShare);

        mockSupport.setMockParams(path,rep);
    }

    public String getMockInfo(boolean globalShare,String path){
        mockSupport.setIgnoreTrace(globalShare);
        return mockSupport.getMockParams(path);
    }


    /**
     * The trace-scoped entry wins, and the global one is read only when that lookup returns null
     * or empty.
     */
    public String getMockInfoPriority(String path){
        String data = getMockInfo(false,path);
        if(StringUtils.isNotEmpty(data)){
            return data;
        }else{
            return getMockInfo(true,path);
        }
    }
}
