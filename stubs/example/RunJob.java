package example;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import kd.ebg.egf.common.context.RequestContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.note.banks.ccb.ccip.service.news.detail.PreRegisterImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.info.NoteInfoImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.payable.cancle.CanclePayableImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.payable.receive.ReceiveImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.cancle.CancleReceivableImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.discount.DiscountImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.endorse.EndorseImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.payment.PaymentImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.pledge.PledgeImpl;
import kd.ebg.note.banks.ccb.ccip.service.news.receivable.sign.SigninImpl;
import kd.ebg.note.business.atomic.AbstractNoteBatchImpl;
import kd.ebg.note.business.atomic.BankNoteRequest;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoBody;
import kd.ebg.note.business.noteinfo.bank.BankNoteInfoRequest;
import kd.ebg.note.common.entity.biz.noteinfo.NoteInfoDetail;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteBaseInfo;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

/**
 * The example: does the host's part for one job and no more. It reads one JSON input (acnt,
 * charset, bankParameters, and the job's records or details by their field names), sets the
 * request context, runs the job's class, then for a submission the class its defaultQueryClass()
 * names on the records that reached SUBMITED, and prints the resulting records.
 * <p>
 * Usage: RunJob &lt;job&gt; &lt;input.json&gt;, with the front machine stand-in running.
 */
public class RunJob {
    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private static final Map<String, Class<?>> JOBS = Map.of(
            "sign", SigninImpl.class,
            "endorse", EndorseImpl.class,
            "discount", DiscountImpl.class,
            "pledge", PledgeImpl.class,
            "payment", PaymentImpl.class,
            "receivable-undo", CancleReceivableImpl.class,
            "receive", ReceiveImpl.class,
            "payable-undo", CanclePayableImpl.class,
            "trial", NoteInfoImpl.class,
            "agreements", PreRegisterImpl.class);

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        if (args.length != 2 || !JOBS.containsKey(args[0])) {
            System.err.println("usage: RunJob <job> <input.json>; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        Object result = run(args[0], MAPPER.readTree(new File(args[1])));
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result));
    }

    /**
     * Runs the job on the input and returns its records, trial details or agreement details.
     */
    public static Object run(String job, JsonNode input) throws ReflectiveOperationException {
        RequestContext context = setContext(input);
        Object impl = JOBS.get(job).getDeclaredConstructor().newInstance();
        if (impl instanceof AbstractNoteReceivableImpl) {
            AbstractNoteReceivableImpl submit = (AbstractNoteReceivableImpl) impl;
            return submitAndQuery(submit, submit.defaultQueryClass(), BankNoteReceivableRequest::new, list(input.path("records"), NoteReceivableInfo.class));
        }
        if (impl instanceof AbstractNotePayableImpl) {
            AbstractNotePayableImpl submit = (AbstractNotePayableImpl) impl;
            return submitAndQuery(submit, submit.defaultQueryClass(), BankNotePayableRequest::new, list(input.path("records"), NotePayableInfo.class));
        }
        if (impl instanceof NoteInfoImpl) {
            List<NoteInfoDetail> details = list(input.path("details"), NoteInfoDetail.class);
            BankNoteInfoRequest request = new BankNoteInfoRequest(new BankNoteInfoBody(details, input.path("isNewECDS").asText()));
            if (!((NoteInfoImpl) impl).match(request)) {
                throw new IllegalArgumentException("the trial calculation serves notes with isNewECDS \"0\" only");
            }
            return ((NoteInfoImpl) impl).doBiz(request).getBody().getDetails();
        }
        return ((PreRegisterImpl) impl).doBiz(new BankNoteDetailRequest(context.getAcnt())).getDetails();
    }

    /**
     * Sets the request context from the input's acnt, charset and bankParameters.
     */
    public static RequestContext setContext(JsonNode input) {
        RequestContext context = MAPPER.convertValue(input, RequestContext.class);
        RequestContextUtils.setRequestContext(context);
        return context;
    }

    /**
     * Reads a JSON array of records or details by their field names.
     */
    public static <I> List<I> list(JsonNode items, Class<I> type) {
        return MAPPER.convertValue(items, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    @SuppressWarnings("unchecked")
    private static <I extends NoteBaseInfo, R extends BankNoteRequest<I>> List<I> submitAndQuery(AbstractNoteBatchImpl<I, R> submit,
            Class<?> queryClass, Function<List<I>, R> requestOf, List<I> records) throws ReflectiveOperationException {
        List<I> result = submit.doBiz(requestOf.apply(records));
        List<I> submitted = result.stream().filter(info -> info.getPaymentState() == PaymentState.SUBMITED).collect(Collectors.toList());
        if (!submitted.isEmpty()) {
            ((AbstractNoteBatchImpl<I, R>) queryClass.getDeclaredConstructor().newInstance()).doBiz(requestOf.apply(submitted));
        }
        return result;
    }
}
