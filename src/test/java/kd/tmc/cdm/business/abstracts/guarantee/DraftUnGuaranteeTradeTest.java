package kd.tmc.cdm.business.abstracts.guarantee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class DraftUnGuaranteeTradeTest {

    private static JSONObject call(Class<?> type, String method, String args) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/guarantee-form.json")), StandardCharsets.UTF_8);
        return JSON.parseObject(Runner.run(data, "call", type.getName(), method, args));
    }

    @Test
    void offersOnlyGuaranteedUnreleasedDraftsOfTheGuarantorAndHidesTheHeaderCreditFields() throws Exception {
        // 812 has another receiver, 813's guarantee was released by another bill
        assertEquals("[\"id in [811]\"]", call(DraftUnGuaranteeTrade.class, "getDraftQFilters",
                "[{\"@class\":\"kd.bos.stub.StoredDataModel\",\"entity\":\"cdm_guarantee_discount\",\"id\":432}]")
                .getJSONArray("result").toJSONString());

        JSONObject view = call(DraftUnGuaranteeTrade.class, "initBizTypeReleaseControl", "[{\"@class\":\"kd.bos.stub.LoggedFormView\"}]");
        assertEquals("view visible=false creditamount", view.getJSONArray("log").getString(1));
        assertEquals("view creditamount mustinput=false", view.getJSONArray("log").getString(8));
    }

    @Test
    void theFactoryRefusesAnUnknownBusinessType() throws Exception {
        assertEquals("kd.bos.exception.KDBizException: 请选择业务类型。",
                call(GuaranteeTradeFactory.class, "getGuaranteeTradeType", "[\"other\"]").getString("exception"));
    }
}
