/*
 * Recharge settings: a replaceable list of RechargeItem tiers, a lazily defaulted list of payment
 * platform codes, a rule for which channel uses the WAP flow, and a fixed set of fallback tiers.
 */
package recharge;

import com.pelverix.pay.PayChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/***
 * 充值配置对象，用于用户充值金额，产品配置类
 */
public class RechargeConfig implements Serializable{

    private static final long				serialVersionUID	= 1L;

    private List<RechargeItem> configs;

    public List<RechargeItem> getConfigs() {
        return configs;
    }

    public void setConfigs(List<RechargeItem> configs) {
        this.configs = configs;
    }

    private final List<Integer> platforms=new ArrayList<Integer>();

    /**
     * Refills the list with the wxpay and alipay values whenever it is empty. The live list is
     * returned, so entries a caller adds replace these defaults.
     */
    public List<Integer> getPlatforms(){
        if(this.platforms.size()==0){
            this.platforms.add(PayChannel.wxpay.value);
            this.platforms.add(PayChannel.alipay.value);
        }
        return platforms;
    }


    /**
     * True only for wxpay; every other channel, including alipay, gets false.
     */
    public boolean useWap(PayChannel payChannel) {

        return (payChannel == PayChannel.wxpay);
    }


    /**
     * Builds four tiers at 30, 50, 100 and 150 yuan, all of type 0, which toRc2OrderType maps to
     * Coin. None is flagged as recommended or best.
     */
    public static List<RechargeItem> getDefaultItemLst(){

        List<RechargeItem> lst=new ArrayList<RechargeItem>();

        lst.add(new RechargeItem(0,"普通金额档位",30,3000,0,false,false,"3000金币"));
        lst.add(new RechargeItem(0,"普通金额档位",50,5000,3000,false,false,"5000金币+3000代金券"));
        lst.add(new RechargeItem(0,"普通金额档位",100,10000,8000,false,false,"10000金币+8000代金券"));
        lst.add(new RechargeItem(0,"普通金额档位",150,15000,15000,false,false,"15000金币+15000代金券"));

        return lst;
    }
}
