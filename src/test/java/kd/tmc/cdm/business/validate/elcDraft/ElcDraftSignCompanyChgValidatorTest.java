package kd.tmc.cdm.business.validate.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class ElcDraftSignCompanyChgValidatorTest {

    @Test
    void batchNeedsOneDraftAccountNumber() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/samples/elc-sign-company-chg.json")), StandardCharsets.UTF_8);
        JSONObject same = JSON.parseObject(Runner.run(data, "op", "cdm_electronic_sign_deal", "signcompanychg", "3801", "3802"));
        assertEquals("[3801,3802]", same.getJSONObject("result").getJSONArray("successPkIds").toJSONString());
        JSONObject mixed = JSON.parseObject(Runner.run(data, "op", "cdm_electronic_sign_deal", "signcompanychg", "3801", "3802", "3803"));
        assertEquals("kd.bos.exception.KDBizException: 仅允许选择相同票据账号的待签收票据进行批量变更，请确认。", mixed.getString("exception"));
    }
}
