/*
 * Checks, without a Robolectric runner, how the SDK's entity classes parse server JSON and how
 * payment contexts store amounts and serialise. Each test builds objects from small JSON literals
 * written with single quotes and asserts the fields, fallbacks and error cases that the controller
 * code relies on.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.PaymentProductItem;
import ibox.pro.sdk.external.entities.Purchase;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Rules of the entities and contexts that the jobs rest on (no Android needed). */
public class LogicTest {

    /**
     * Swaps every single quote for a double quote so JSON can be written inside Java strings
     * without escapes; as a result, no literal here can contain an apostrophe as data.
     */
    static JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void repliesUnwrapResultAndMissingCodesCountAsErrors() throws Exception {
        // A Result with an Error but no Code gives error code -1, which counts as invalid.
        APIResult noCode = new APIResult(json("{'Result':{'Error':{'Message':'x'}}}"));
        assertEquals(-1, noCode.getErrorCode());
        assertFalse(noCode.isValid());
        // An empty Result falls back to the message "Connection error".
        assertEquals("Connection error", new APIResult(json("{'Result':{}}")).getErrorMessage());
        try {
            // Without the outer Result object the constructor throws JSONException instead of
            // returning an invalid result.
            new APIResult(json("{'Error':{'Code':0}}"));
            fail();
        } catch (JSONException expected) {
        }

        String tran = "{'ID':'T1','Amount':10,'Result':{'Code':0,'Message':''}}";
        // FromGetHistory takes the transaction only when the list holds exactly one. With two,
        // getTransaction is null but the result stays valid, and an error code of 5 passes its
        // message through.
        APIGetHistoryResult one = new APIGetHistoryResult(json("{'Result':{'Error':{'Code':0},'Transactions':[" + tran + "]}}"));
        assertEquals("T1", APIPaymentActionResult.FromGetHistory(one).getTransaction().getID());
        APIGetHistoryResult two = new APIGetHistoryResult(json("{'Result':{'Error':{'Code':0},'Transactions':[" + tran + "," + tran + "]}}"));
        assertNull(APIPaymentActionResult.FromGetHistory(two).getTransaction());
        assertTrue(APIPaymentActionResult.FromGetHistory(two).isValid());
        APIGetHistoryResult failed = new APIGetHistoryResult(json("{'Result':{'Error':{'Code':5,'Message':'gone'}}}"));
        assertEquals("gone", APIPaymentActionResult.FromGetHistory(failed).getErrorMessage());
    }

    @Test
    public void linkedCardsFallBackAsTheServerOmitsFields() throws Exception {
        // With no alias given, PANEnding 1234 becomes "**** 1234"; Status 10 maps to
        // FAILED_TO_VERIFY and State 1 to ENABLED.
        LinkedCard flat = new LinkedCard(json("{'ID':3,'PANEnding':'1234','Status':10,'State':1}"));
        assertEquals("**** 1234", flat.getAlias());
        assertEquals(LinkedCard.Status.FAILED_TO_VERIFY, flat.getStatus());
        assertEquals(LinkedCard.State.ENABLED, flat.getState());
        // The nested Card object's PANMasked wins over the top-level one, BIN is read from it as
        // well, and State 7 maps to DISABLED.
        LinkedCard nested = new LinkedCard(json("{'PANMasked':'flat','Card':{'PANMasked':'4111**1111','BIN':'411111'},'State':7}"));
        assertEquals("4111**1111", nested.getPanMasked());
        assertEquals("411111", nested.getBin());
        assertEquals(LinkedCard.State.DISABLED, nested.getState());
    }

    @Test
    public void accountGroupsAcquirersByPaymentMethod() throws Exception {
        // Option IDs 2 and 4 both land under CARD, and 10 lands under CASH keyed from acquirer
        // code to name. The bare option 55 adds no method, so the map has two keys.
        Account account = new Account(json("{'ID':7,'PaymentOptions':[{'Id':2,'AcquirerCode':'A','AcquirerName':'Bank A'},"
                + "{'Id':4,'AcquirerCode':'B','AcquirerName':'Bank B'},{'Id':10,'AcquirerCode':'C','AcquirerName':'Cash'},{'Id':55}]}"));
        HashMap<PaymentController.PaymentMethod, java.util.Map<String, String>> byMethod = account.getAcquirersByMethods();
        assertEquals(2, byMethod.get(PaymentController.PaymentMethod.CARD).size());
        assertEquals("Cash", byMethod.get(PaymentController.PaymentMethod.CASH).get("C"));
        assertEquals(2, byMethod.size());
    }

    @Test
    public void purchasesAndProductsReadTagsAndFields() throws Exception {
        // Tag 1030 overrides Title, Quantity is accepted as a string, and the tax code VAT1000
        // shows up as tag 1199 with the value "2".
        Purchase tagged = new Purchase(json("{'Title':'named','1030':'tagged','Price':2.5,'Quantity':'3','TaxCode':['VAT1000']}"));
        assertEquals("tagged", tagged.getTitle());
        assertEquals(2.5, tagged.getPrice(), 0);
        assertEquals("2", tagged.getTags().get(1199));
        // Parsing without a title amount leaves getTitleAmount null, while Build keeps the 9.0
        // passed to it.
        assertNull(tagged.getTitleAmount());
        assertEquals(Double.valueOf(9), Purchase.Build("x", 1, 1, 9.0, Arrays.asList("VAT0000")).getTitleAmount());
        try {
            // A Long under tag 1030 is rejected with IllegalArgumentException.
            Purchase.Build(java.util.Collections.<Integer, Object>singletonMap(1030, 5L));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // One field with IsPrepareId makes the product preparable; Apply 77 maps to BOTH, and a
        // missing recurrent mode reads as UNDEFINED.
        PaymentProductItem product = new PaymentProductItem("{\"Apply\":77,\"FieldsDesc\":[{\"Code\":\"a\"},{\"Code\":\"b\",\"IsPrepareId\":true}]}");
        assertTrue(product.isPreparable());
        assertEquals(PaymentProductItem.PaymentType.BOTH, product.getApply());
        assertEquals(PaymentProductItem.RecurrentMode.UNDEFINED, product.getRecurrentMode());
    }

    @Test
    public void aVatTagBuiltAsANumberGivesItsTaxCode() {
        // Tag 1199 given as the number 2.0 gives VAT_10, the same tag value that VAT1000 produced
        // as a string in the test above.
        Purchase purchase = Purchase.Build(java.util.Collections.<Integer, Object>singletonMap(1199, 2.0));
        assertEquals(Arrays.asList(Purchase.TaxCode.VAT_10), purchase.getTaxCodes());
    }

    @Test
    public void paymentContextCutsAmountsAndRoundTripsThroughJson() throws Exception {
        PaymentContext payment = new PaymentContext();
        // The amount keeps full precision until a currency is set. RUB then cuts it to two places
        // by truncation, so 10.239 becomes 10.23, not the rounded 10.24.
        payment.setAmount(10.239);
        assertEquals(new BigDecimal("10.239"), payment.getAmountBig());
        payment.setCurrency(PaymentController.Currency.RUB);
        assertEquals(new BigDecimal("10.23"), payment.getAmountBig());
        payment.setNFC(true);
        // Setting a linked card ID clears the NFC flag set just before it.
        payment.setLinkedCardID(5);
        assertFalse(payment.getNFC());
        payment.putInvoiceTag(1008, "a@b.c");
        payment.setReaderData("DATA");
        payment.setInputType(PaymentController.PaymentInputType.CHIP);

        PaymentContext back = new PaymentContext();
        // The copy must serialise to exactly the same JSON, keeping the invoice tag under
        // AuxData.Tags and the creation time.
        back.fromJSON(payment.toJSON().toString());
        assertEquals(payment.toJSON().toString(), back.toJSON().toString());
        assertEquals("a@b.c", back.getAuxData().getJSONObject("Tags").getString("1008"));
        assertEquals(payment.getCreated(), back.getCreated());

        try {
            // JSON written by a RegularPaymentContext is refused with a message starting "invalid
            // class".
            new PaymentContext().fromJSON(new RegularPaymentContext().toJSON().toString());
            fail();
        } catch (JSONException expected) {
            assertTrue(expected.getMessage().startsWith("invalid class"));
        }

        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setReturnAmount(10.019);
        // With JPY the return amount 10.019 reads back as 10, with no fractional part.
        reverse.setCurrency(PaymentController.Currency.JPY);
        assertEquals(Double.valueOf(10), reverse.getReturnAmount());
    }
}
