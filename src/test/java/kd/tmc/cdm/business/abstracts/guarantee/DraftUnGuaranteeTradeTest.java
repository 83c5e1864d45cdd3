/*
 * Checks the guarantee-release trade type against the guarantee-form fixture. It covers which
 * drafts are offered for a stored guarantee bill, how the header credit fields are hidden and made
 * optional on a logged view, and that the trade-type factory rejects a business type it does not
 * know.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import static kd.tmc.cdm.business.RunnerSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DraftUnGuaranteeTradeTest {

    /**
     * For stored guarantee bill 432 the filter admits draft 811 alone, and the result array is
     * compared as its JSON text.
     */
    @Test
    void offersOnlyGuaranteedUnreleasedDraftsOfTheGuarantorAndHidesTheHeaderCreditFields() throws Exception {
        // 812 has another receiver, 813's guarantee was released by another bill
        assertEquals("[\"id in [811]\"]", call("guarantee-form.json", DraftUnGuaranteeTrade.class, "getDraftQFilters",
                "[{\"@class\":\"kd.bos.stub.StoredDataModel\",\"entity\":\"cdm_guarantee_discount\",\"id\":432}]")
                .getJSONArray("result").toJSONString());

        JSONObject view = call("guarantee-form.json", DraftUnGuaranteeTrade.class, "initBizTypeReleaseControl",
                "[{\"@class\":\"kd.bos.stub.LoggedFormView\"}]");
        // The view log is positional: entry 1 hides creditamount and entry 8 drops its required
        // flag, so reordering the field calls in the trade type shifts these indexes.
        assertEquals("view visible=false creditamount", view.getJSONArray("log").getString(1));
        assertEquals("view creditamount mustinput=false", view.getJSONArray("log").getString(8));
    }

    @Test
    void theFactoryRefusesAnUnknownBusinessType() throws Exception {
        // The expected text is the KDBizException message the factory raises for the business type
        // "other".
        assertEquals("kd.bos.exception.KDBizException: 请选择业务类型。",
                call("guarantee-form.json", GuaranteeTradeFactory.class, "getGuaranteeTradeType", "[\"other\"]").getString("exception"));
    }
}
