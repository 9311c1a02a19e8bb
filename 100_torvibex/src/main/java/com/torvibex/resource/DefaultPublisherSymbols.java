/*
 * Serves one text resource whose content lives inside the class instead of on disk. The class
 * pairs a fixed path-like name and the type "TextFile" with a method that builds a reader over an
 * in-memory string array. CRSResources.addEmbeddedResources registers an instance with
 * Resources.addEmbeddedResource alongside the basic symbols. The name, the type and the reader all
 * come from the class's static fields and hold no per-instance state, so every instance yields the
 * same resource.
 */
package com.torvibex.resource;

import com.torvibex.lib.io.StringArrayReader;
import com.torvibex.tool.resource.EmbeddedResource;

import java.io.BufferedReader;

/**
 * Extends EmbeddedResource, so it can be passed to Resources.addEmbeddedResource. The three public
 * methods below supply the name, the type and the content.
 */
public class DefaultPublisherSymbols extends EmbeddedResource {

    /**
     * The resource name returned by getResourceName. It keeps the "CODE:" prefix exactly as
     * written, and the text after it is never opened as a file here.
     */
    private static String symbolsFilePath = "CODE:/resources_ext_ind_publisher2/symbols/default_publisher_symbols.txt";
    /**
     * The resource content, kept as one array element of encoded text. It is handed unchanged to
     * the reader in openTextFile, and nothing in this class parses or checks it.
     */
    private static String symbolsData[] =  new String[] {
            "UEsDBBQACAAIAHI9di0AAAAAAAAAAAAAAAARABAAY2lyY2xlX2ZpbGxlZC5vdnNVWAwA7qrlWRjS3T31AQAAfcy7CgIxEIXhPpB3mBcwJAE7EbysFooLC9YSkhGDQ7JMooJP7y7Klhbn51RfwOI59jXmBA6ukQgD+MieUAr3qLfMBRp+IxIcXQrIUpSYPILV2ipjlLVSPJHLKBgppPCZMsNivdoc9l17Pm2XUozwBYliXxBmWs2/+W0gK+c7Dl+bCdi1XTMBgd3rH/ABUEsHCO3Wo0mNAAAAyAAAAFBLAwQUAAgACABDPUtIAAAAAAAAAAAAAAAAIAAQAFBhbm9yYW1hLUZsYXQtT3ZlcmxheS0xLUJsdWUucG5nVVgMAO6q5Vk+LbxW9QEAAF2UeTgU6hfHxzaWkmvfM401MmNfxp6RLfsSSdNgZJsFg2Fyk5SGG9myhexbYy0iS1zGMvZUg2ylEOIXamT7cav7x32f5zzvOe/zOd/3nPPHIdlam3JyiHAAAABOczO4/dHNd2xsQACA4UeCYjYAwCzla2xsa25sDLINwnr7BqAAAC3uO06z2ClHPn0S1r5IwADkYhob113t5ODWJCpCpgDNU4rXLASKl2nyUgswTVK5KOvUckOFDfGWJnCPwXCCictM9wwn0IM48e3lU3OHWPkKczPiUhfXGZk1Fqf5F6Eesg5dV7Z/ULVntRd1Fq9OwfUQvs+yhJ3uPaysyhmWSkspFUjNtYobqx+3ZBqvXLZWTKIO8kA6+L8PrcyLx7FR15K+HFh/k2yPiH83SgLbvMTwi0cK00/aDYz7N1jytbPu0n0bge82xTZeaTAzVjKmRz7iIYz2yOpZnzFgTxiRX+Ens7UAdVto3tBGJIJJqDdl3gkj2gz2TqonJyODhuehiYGNyodckOyQrVX32y67j4qbPJ9zkWYUvjm2kQzePtsS27CsQVQ3mSNvstATf4zdYCRI2G2VJ0fiZxZNEQgy3wxwhoU4iis9YbXrF6JMFBOqHd2WXsnoldR6G3Kdp75IMGrdmf6U5rmUVNbr4DuHnOuwiKzIRGQFOn+KmabWX84cYJRM9GovHVyIYo0yeEpuKWMZHINpqhYIfLW85I+pKjearMpytTuxr5KpczWx9yz6RVpnqgT1VHNovjBVwIIyuixzk+wdcZ17ksbyIldw8kHe9NgqHigUTjNogUE/AcWm3MftPRoKX5ouweGS1gKKHq/LLXSKbHNVUrtaL2joSqv0xtz5m4pUBtuM8QRMh2snfuiJ+atOsFWxwK5Yp6ca195X62LgMMGwJ+FRv6okep23qEaTlr3KZtkB6zjFwhGEhvHLv4qU295ssQlxFIBZ237dM4yUu2c3NLEu8mMw8eBuVo2lwpakzYiymtsaL4iV1ydEc0y/1N/fYPWUbj/wBX1orc3fH78XuHl/Oh7do1GDoTR00mnVtYp7aHtGnWsRcQ/z+zdCO9kJkuJ6VxheSXOuYOdcRybtJ2sLiz/v3BqRlOkw6NUfGGuaH6k4KDgox5QhygTHZ3X8YoR1SqQi5SMV9uUiZSOh+xfj8K7N4H0p97S2JAiL9ov11jxpGrEageSdjnP3ee2fpy7rYN1PXBD8mLrXslenK1rD14Q4nVK60Lqxyv5t8OS+eKsQnqPez+oZUfF/zEJqXNLAHOBbimN3TCVewHUqL6XEXqOXQtuSLA298ujjwzgCLDdO1oy0Hm/T1fNelbExt4V+lS5TU8K0fZDCqwSDzaHPXZTuVX2fAwt0NtniwGePDLr/CZw9VWBeGfpGo5//0kR1RfVZ9hv9z1XcX5vG8g+q8Q9/lNMIe97aGV8o1XYbnLBkNLPbZhI6fRL9xQ0ee9ips+Ls41bGG7n2x3a7yOTdDesbn1QL4lm3m1vfLxaaLQCTHGA1s7viy5bvp/GNo4So707DsnAdCU2RwypNER0E+FBgFLVp4AoIJASIKvAeLQ92nJlrMABwgvfYGABZj4SOdkmgr6ML3sXqIswTi4YgvbAeKAgBjQMcH10C7MhFo/BIEAEdgAmGEfTA/xCwI//4GQoG/YPg/fXALla2IGNsEAqkBlGDKIH1OUAgkG6QlzfMHn7hV/pRpAf2weNxMCg0LCwMEqYKwQZdhypra2tDlVSgKiqKR4RicDgGjyQoYoIlf4r81oGjgj2DfHF4XywGdBwjPbAheD0w+Bfz8/yqE4379yNM8K+ujvqDEpA4qDJECfqv8rH4EQ0zDkIh8dggRyw2QN/oGAfZ+mDx2GAfLA5k7KAOskJ6+mKOY13of/HfNUL/U+TPCUB/jUCf4yjz9zj1OaT6tFQAAEa6OdzIUYs7x1HPxtGIL0dn0xAujxJ0O4wSmTBhE3o8et6jx2AkppNi0UkB1MVbIj2RclsIIUn+Bxnn8kZpom5hHUOAzuymXNVETky0hFYfETuTQxx+RxzK4XZS32nbCdMRTKBIXZKDCntiPiiHliq0UknPT31Y+vYVTUyDiKTXvqzmhnyM2ywXChmNZjnR+5l0yxtuMjzz9Q8lfdyQaVD39Yydczz5+ktRTtvLtdJ3ZdDi6kQPH5gbU6G+F4/afIhjtV5yBg/nTpt8DVNjJzA6xom8YhY9m0dr/bqctoDRbUU9ces+78xZeBn4gMwb4IUA6D998mxPbg5NuWBzGMy3wURVJjtrLtwj+7GT72+vf7GvVrw81SYjINMNpPs1N9bVu4rwJ/SOLQUUUF+d9TXhDLO1nGZW1GywWM/e8KD0uH9Pr/xOXrkCvwNSqnQB5XMr3L/f51LUSt+5zN0HqTB4fI/9zvv0c2VACV+mc0/P3DzttHcrdy4WffGg0XqBgVHrUl1tpzel9M+kej8utsSTOZ+ThSd067zUpxHFG6XEgotL07SMrL907TPnuMoMp8wNV0+3dHZh0m9aJSw92fFAuSYPcfOaSTvYWLHF7s82/F3yGd+beus8ZeCavnjziWBNI5PXZirgKr2UlOQgACiabjyeXhW12DdNll0B17tkzP/pd0fFEy/4jqnEr5uc32DkF5X7chHgCojiWqwJ5Ny4vYU66UkyepKBbNNqB395h3NufIz5cUiN4rmQaHhNtDn8Wa22enRCmWN3zk2xMT0xQsPABGuDDXoss2wWAahc8uYRy95evebKrAYC1hAs1cAT9F2EFhglVILMD88c6/HE33j1iNMFF8F8SU5VLdguldqadjB35f4ig28EjkTdxLI7PPBEXDWf4boxDSHXejm0p2M2ourjTXCo+TfA0gXQ4GmjvI2+g6a7VYCVN8p3a7tAzgMPeBNoKc8jtIYF5Y0p/UJVuStzhbEaRY6xa5IB2Ky3o9XK+B32/tIcLlK4cfnxmjE3sYZXnb8W/X9QSwcI24XoRrMIAADzCAAAUEsBAhUDFAAIAAgAcj12Le3Wo0mNAAAAyAAAABEADAAAAAAAAAAAQMCBAAAAAGNpcmNsZV9maWxsZWQub3ZzVVgIAO6q5VkY0t09UEsBAhUDFAAIAAgAQz1LSNuF6EazCAAA8wgAACAADAAAAAAAAAAAQMCB3AAAAFBhbm9yYW1hLUZsYXQtT3ZlcmxheS0xLUJsdWUucG5nVVgIAO6q5Vk+LbxWUEsFBgAAAAACAAIApQAAAO0JAAAAAA==",
    };

    /**
     * Returns the static path string unchanged, so every instance reports the same name.
     */
    public String getResourceName() {
        return symbolsFilePath;
    }

    /**
     * A constant type label reporting that this resource is read as text through openTextFile.
     */
    public String getResourceType() {
        return "TextFile";
    }

    /**
     * Each call builds a new StringArrayReader over the shared static array and wraps it in a
     * BufferedReader. The caller owns the returned reader.
     */
    public BufferedReader openTextFile() {
        // Return a buffered reader with the resource...
        return new BufferedReader(new StringArrayReader(symbolsData));
    }

}
