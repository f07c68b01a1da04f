package com.pax.poslink;

import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPosLink {

    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    private static String currentCom = "";
    protected static volatile boolean isProcessing;
    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;
    public String appDataFolder = "";
    protected boolean isCancel = false;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    private MTimer timer;
    private ProcessBase processor = null;
    private int timeout = -1;
    private InetAddress serverAddress = null;
    private ArrayList<String> requestList = new ArrayList<String>();
    private Proxy proxy;

    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory,
                    ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom() {
        return currentCom;
    }

    public boolean SetCommSetting(CommSetting commsetting) {
        this.commsetting = commsetting;

        POSLinkCommSettingListenerManager.handle(commsetting);
        return true;
    }

    public CommSetting GetCommSetting() {
        return commsetting;
    }

    private void resetTransState() {
        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();

        if (requestList != null) {
            requestList.clear();
        }

        m_sResponse = "";

    }

    private void clearResponses() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
    }

    public void CancelTrans() {
        this.isCancel = true;
        if (processor != null) {
            processor.CancelTrans();
        }
    }

    public int GetReportedStatus() {
        if (processor != null) {
            return processor.GetReportedStatus();
        }
        return -1;
    }

    public ProcessTransResult ProcessTrans() {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();

            resetTransState();
            clearResponses();

            noOp();

            if (commsetting == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String timeOut = commsetting.getTimeOut();


            try {
                timeout = Integer.parseInt(timeOut);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeout = -1;
            }

            LogStaticWrapper.getLog().v("SDK VERSION:" + getVersion() + "_20201102" + "; Timeout:" + timeout);
            String commType = currentCom = commsetting.getType();

            int rsCodePack = packRequest();
            if (rsCodePack < 0) {
                String msg = POSLinkCommon.q.get(rsCodePack);
                m_transResult.Msg = "PACK ERROR " + ": " + msg;
                LogStaticWrapper.getLog().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }

            this.processor = processFactory.create(commType, commsetting);
            if (this.processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            this.processor.setTransResult(m_transResult);
            this.processor.setRequestList(requestList);
            this.processor.initTimer(timer, this.timeout);

            if (isCancel) {
                processor.CancelTrans();
            }

            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            m_sResponse = processor.getResponse();

            if (m_sResponse.length() > 0) {
                unpackTrans();
            }

            currentCom = "";

            return m_transResult;
        } finally {
            if (this.processor != null) {
                this.processor.purgeAndCancel(timer);
                try {
                    this.processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            isProcessing = false;
            isCancel = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }

    public ProcessTransResult ProcessTrans(String payload) {
        List<String> payloads = new ArrayList<>();
        payloads.add(payload);
        return ProcessTrans(payloads);
    }

    public ProcessTransResult ProcessTrans(List<String> payloads) {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();

            resetTransState();
            clearResponses();

            noOp();

            if (commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String timeOut = commsetting.getTimeOut();


            try {
                timeout = Integer.parseInt(timeOut);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeout = -1;
            }

            LogStaticWrapper.getLog().v("SDK VERSION:" + getVersion() + "_20201102" + "; Timeout:" + timeout);
            String commType = currentCom = commsetting.getType();

            requestList.addAll(payloads);

            this.processor = processFactory.create(commType, commsetting);
            if (this.processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            this.processor.setTransResult(m_transResult);
            this.processor.setRequestList(requestList);
            this.processor.initTimer(timer, this.timeout);

            if (processor instanceof ProcessWithCable) {
                proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) processor).setProxy(proxy);
            }

            if (isCancel) {
                processor.CancelTrans();
            }

            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            if (processor.getResponses().size() >= 1) {
                m_sResponse = processor.getResponses().get(0);
            }

            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = processor.getResponses();
                if ("SUCC".equals(m_transResult.Msg)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                }
            }

            currentCom = "";

            return m_transResult;
        } finally {
            if (this.processor != null) {
                this.processor.purgeAndCancel(timer);
                try {
                    this.processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            isProcessing = false;
            isCancel = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }

    public static boolean isProcessing() {
        return isProcessing;
    }

    private int packRequest() {
        if (PaymentRequest != null) {
            ArrayList<String> requestArray = new ArrayList<String>();
            int rsCode = PaymentPacker.pack(PaymentRequest, requestArray);
            requestList = requestArray;
            m_ProcessType = ProcessType.PAYMENT;

            if (rsCode < 0) {
                String msg = POSLinkCommon.q.get(rsCode);
                LogStaticWrapper.getLog().e("Pack PaymentRequest error =" + msg);
            }
            return rsCode;
        } else if (ManageRequest != null) {
            ArrayList<String> requestArray = new ArrayList<String>();
            int rsCode = ManagePacker.pack(ManageRequest, requestArray);
            if (rsCode == -996)
            {
                m_transResult.Msg = "READ ERROR";
            }
            requestList = requestArray;
            m_ProcessType = ProcessType.MANAGE;

            if (rsCode < 0) {
                String msg = POSLinkCommon.q.get(rsCode);
                LogStaticWrapper.getLog().e("Pack ManageRequest error =" + msg);
            }
            return rsCode;
        } else if (BatchRequest != null) {
            ArrayList<String> requestArray = new ArrayList<String>();
            int rsCode = BatchPacker.pack(BatchRequest, requestArray);
            requestList = requestArray;
            m_ProcessType = ProcessType.BATCH;

            if (rsCode < 0) {
                String msg = POSLinkCommon.q.get(rsCode);
                LogStaticWrapper.getLog().e("Pack BatchRequest error =" + msg);
            }
            return rsCode;
        } else if (ReportRequest != null) {
            ArrayList<String> requestArray = new ArrayList<String>();
            int rsCode = ReportPacker.pack(ReportRequest, requestArray);
            requestList = requestArray;
            m_ProcessType = ProcessType.REPORT;

            if (rsCode < 0) {
                String msg = POSLinkCommon.q.get(rsCode);
                LogStaticWrapper.getLog().e("Pack ReportRequest error =" + msg);
            }
            return rsCode;
        } else if (CustomFormRequest != null) {
            ArrayList<String> requestArray = new ArrayList<String>();
            int rsCode = CustomFormPacker.pack(CustomFormRequest, requestArray);
            requestList = requestArray;
            m_ProcessType = ProcessType.CUSTOMIZE_FORM;

            if (rsCode < 0) {
                String msg = POSLinkCommon.q.get(rsCode);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + msg);
            }
            return rsCode;
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> requestArray = new ArrayList<String>();
            int rsCode = MultipleCommandsPacker.pack(MultipleCommandsRequest, requestArray);
            requestList = requestArray;
            m_ProcessType = ProcessType.MULTIPLE;

            if (rsCode < 0) {
                String msg = POSLinkCommon.q.get(rsCode);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + msg);
            }
            return rsCode;
        } else {
            m_ProcessType = ProcessType.UNKNOWN;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return -1002;
        }
    }

    protected void unpackTrans() {
        int responseTypeID = 0;

        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }

        if (!filterResponse(m_sResponse.substring(0, 3)))
            return;

        String[] aFields;
        if (m_sResponse.contains("\u0003")) {
            int pos = m_sResponse.lastIndexOf("\u0003");
            aFields = m_sResponse.substring(0, pos).split("\u001c");
        } else {
            aFields = m_sResponse.split("\u001c");
        }

        if (aFields[0].length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        } else {

            String str = aFields[0].substring(1, 3);
            try {
                responseTypeID = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        }

        if (m_ProcessType == ProcessType.PAYMENT) {
            PaymentUnpacker payUnpacker = new PaymentUnpacker();
            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
            PaymentResponse = new PaymentResponse();

            int rsCode = payUnpacker.unpack(responseTypeID, aFields, PaymentResponse, PaymentRequest.TenderType);
            if (rsCode < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + rsCode);
                return;
            }

            // debug log
            try {
                String strTransType = "TransType(NULL)";
                if ((PaymentRequest.TransType >= 0) && (PaymentRequest.TransType < POSLinkCommon.m.length)) {
                    strTransType = POSLinkCommon.m[PaymentRequest.TransType];
                }

                String strTenderType = "TenderType(NULL)";
                if ((PaymentRequest.TenderType >= 0) && (PaymentRequest.TenderType < POSLinkCommon.f.length)) {
                    strTenderType = POSLinkCommon.f[PaymentRequest.TenderType];
                }

                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Payment_" + strTenderType + "_" + strTransType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Payment_" + strTenderType + "_" + strTransType + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }

            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.MANAGE) {
            ManageUnpacker ManageUnpack = new ManageUnpacker();
            ManageResponse = new ManageResponse();

            int rsCode = ManageUnpack.unpack(responseTypeID, aFields, ManageResponse, appDataFolder, ManageRequest.SigSavePath);
            if (rsCode < 0) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + rsCode);
                return;
            }

            // debug log
            try {
                String strTransType = "TransType(NULL)";
                if ((ManageRequest.TransType >= 1) && (ManageRequest.TransType <= POSLinkCommon.n.length)) {
                    strTransType = POSLinkCommon.n[ManageRequest.TransType - 1];
                }

                String strEdcType = "EDCType(NULL)";
                if ((ManageRequest.EDCType >= 0) && (ManageRequest.EDCType < POSLinkCommon.g.length)) {
                    strEdcType = POSLinkCommon.g[ManageRequest.EDCType];
                }

                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + strTransType + "_" + strEdcType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + strTransType + "_" + strEdcType + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }

            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.BATCH) {
            BatchUnpacker BatchUnpack = new BatchUnpacker();

            BatchResponse = new BatchResponse();

            int rsCode = BatchUnpack.unpack(responseTypeID, aFields, BatchResponse);
            if (rsCode < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + rsCode);
                return;
            }

            // debug log
            try {
                String strTransType = "TransType(NULL)";
                if ((BatchRequest.TransType >= 1) && (BatchRequest.TransType <= POSLinkCommon.o.length)) {
                    strTransType = POSLinkCommon.o[BatchRequest.TransType - 1];
                }

                String strEdcType = "EDCType(NULL)";
                if ((BatchRequest.EDCType >= 0) && (BatchRequest.EDCType < POSLinkCommon.g.length)) {
                    strEdcType = POSLinkCommon.g[BatchRequest.EDCType];
                }

                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Batch_" + strTransType + "_" + strEdcType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Batch_" + strTransType + "_" + strEdcType + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }

            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.REPORT) {
            ReportUnpacker ReportUnpack = new ReportUnpacker();
            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }
            ReportResponse = new ReportResponse();

            int rsCode = ReportUnpack.unpack(responseTypeID, aFields, ReportResponse, ReportRequest.EDCType);
            if (rsCode < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + rsCode);
                return;
            }

            // debug log
            try {
                String strTransType = "TransType(NULL)";
                if ((ReportRequest.TransType >= 1) && (ReportRequest.TransType <= POSLinkCommon.p.length)) {
                    strTransType = POSLinkCommon.p[ReportRequest.TransType - 1];
                }

                String strEdcType = "EDCType(NULL)";
                if ((ReportRequest.EDCType >= 0) && (ReportRequest.EDCType < POSLinkCommon.g.length)) {
                    strEdcType = POSLinkCommon.g[ReportRequest.EDCType];
                }

                String strCardType = "CardType(NULL)";
                if ((ReportRequest.CardType >= 1) && (ReportRequest.CardType <= POSLinkCommon.k.length)) {
                    strCardType = POSLinkCommon.k[ReportRequest.CardType - 1];
                }

                String strPaymentType = "PaymentType(NULL)";
                if ((ReportRequest.PaymentType >= 0) && (ReportRequest.PaymentType < POSLinkCommon.m.length)) {
                    strPaymentType = POSLinkCommon.m[ReportRequest.PaymentType];
                }

                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Report_" + strTransType + "_" + strEdcType + "_" + strCardType + "_" + strPaymentType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Report_" + strTransType + "_" + strEdcType + "_" + strCardType + "_" + strPaymentType + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                }

            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM)
        {
            CustomFormUnpacker customFormUnpack = new CustomFormUnpacker();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid CustomFormRequest");
                return;
            }
            CustomFormResponse = new CustomFormResponse();

            int rsCode = customFormUnpack.parse(aFields[0], aFields, CustomFormResponse);
            if (rsCode < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack CustomFormManage Error =" + rsCode);
                return;
            }

            // debug log
            if ("000000".equals(CustomFormResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("CustomFormManage Success");
            } else {
                LogStaticWrapper.getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }
        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            MultipleCommandsUnpacker multipleUnpacker = new MultipleCommandsUnpacker();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid CustomFormRequest");
                return;
            }
            MultipleCommandsResponse = new MultipleCommandsResponse();

            int rsCode = multipleUnpacker.unpack(aFields, MultipleCommandsResponse,
                    MultipleCommandsRequest, appDataFolder);
            if (rsCode < 0) {
                MultipleCommandsResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack CustomFormManage Error =" + rsCode);
                return;
            }

            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("CustomFormManage Success");
            } else {
                LogStaticWrapper.getLog().v("CustomFormManage Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
            }
        } else {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "INVALID PROCESS TYPE";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }

        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";
    }

    protected boolean filterResponse(String substring) {
        if (substring.equals("P00")) {
            proxy = proxyFactory.create(commsetting);
            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);
                if (m_sResponse.equals("HOST_CONNECT_ERROR") ||
                        m_sResponse.equals("POS_CONNECT_ERROR")) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;
                    return false;
                } else {
                    m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
                }
            }
        }
        return true;
    }

    public String getServerIP(String ip) {
        try {
            serverAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            return null;
        }
        return serverAddress.getHostAddress();
    }

    private void noOp() {
    }

    protected abstract void afterProcessTrans();

    protected abstract void beforeProcessTrans();

    public static String getVersion() {
        return "V1.05.00";
    }

    enum ProcessType {
        UNKNOWN, PAYMENT, MANAGE, REPORT, BATCH, CUSTOMIZE_FORM, MULTIPLE
    }
}
