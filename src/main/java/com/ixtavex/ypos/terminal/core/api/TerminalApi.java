/*
 * Declares the calls a terminal makes to its back-office service as a Retrofit interface. Each
 * method maps to one relative endpoint path, resolved against the base URL of the Retrofit
 * instance that creates it. A method only builds a Call: nothing goes over the network until the
 * caller runs execute() or enqueue(), and a Call runs once unless it is cloned. Reads mostly use
 * GET with query parameters, while writes, filtered searches and report requests POST a model
 * object that the configured converter serializes as the body. Almost every reply is wrapped in
 * BaseResponse, so callers unwrap that envelope before they use the payload.
 */
package com.ixtavex.ypos.terminal.core.api;

import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.ChangeDigest;
import com.ixtavex.ypos.terminal.core.models.ChangeReason;
import com.ixtavex.ypos.terminal.core.models.ChangedActiveOrdersDigest;
import com.ixtavex.ypos.terminal.core.models.CheckEgaisIdCodeRequest;
import com.ixtavex.ypos.terminal.core.models.CheckEgaisIdCodeResponse;
import com.ixtavex.ypos.terminal.core.models.ClockOperation;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.CustomerGroup;
import com.ixtavex.ypos.terminal.core.models.DeletedItemsByEmployeeReport;
import com.ixtavex.ypos.terminal.core.models.DeletedItemsReport;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.DriverCostsReport;
import com.ixtavex.ypos.terminal.core.models.DriverDetails;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FilteredCashDrawerItems;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.FilteredRequest;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.GetDeliveryZonesRequest;
import com.ixtavex.ypos.terminal.core.models.GiftCardType;
import com.ixtavex.ypos.terminal.core.models.LanguageWCFDto;
import com.ixtavex.ypos.terminal.core.models.LocalStoreDateTimeInfo;
import com.ixtavex.ypos.terminal.core.models.LookupDto;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.PaymentsenseReportCollection;
import com.ixtavex.ypos.terminal.core.models.PromoCampaign;
import com.ixtavex.ypos.terminal.core.models.ReportRequest;
import com.ixtavex.ypos.terminal.core.models.ResultsWithCount;
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersReport;
import com.ixtavex.ypos.terminal.core.models.SalesByEmployeeReport;
import com.ixtavex.ypos.terminal.core.models.SalesByHoursReport;
import com.ixtavex.ypos.terminal.core.models.SalesByMenuItemReport;
import com.ixtavex.ypos.terminal.core.models.SalesByOrderCreatorReport;
import com.ixtavex.ypos.terminal.core.models.SendReportRequest;
import com.ixtavex.ypos.terminal.core.models.SetEgaisIdCodeShiftIdRequest;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.models.UserActivityType;
import com.ixtavex.ypos.terminal.core.models.UserClockState;
import com.ixtavex.ypos.terminal.core.models.VerificationRequest;
import com.ixtavex.ypos.terminal.core.models.XReport;
import com.ixtavex.ypos.terminal.core.models.events.GetEventsFilter;
import com.ixtavex.ypos.terminal.core.models.events.GetEventsResponse;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheWCFDict;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.core.responses.CashDrawerInfoResponse;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation at runtime. Each method therefore needs exactly one HTTP
 * method annotation, and every parameter must carry Body, Query or Header. A parameter without one
 * makes that method fail when it is first called.
 */
public interface TerminalApi {

    @GET("GetAllStores")
    Call<BaseResponse<List<Store>>> getAllStores();

    /**
     * The int is appended as decimal text under the query name settings, so a value of 3 produces
     * GetChangeReasons?settings=3.
     */
    @GET("GetChangeReasons")
    Call<BaseResponse<List<ChangeReason>>> getChangeReasons(@Query("settings") int deletedItemSettings);

    @POST("AddCashDrawerCheckItem")
    Call<BaseResponse<Object>> addCashDrawerCheckItem(@Body CashDrawerItem cashDrawerItem);

    @POST("GetPagedCashDrawerItems")
    Call<BaseResponse<FilteredCashDrawerItems>> getPagedCashDrawerItems(
            @Body CashDrawerItemsFilter cashDrawerItemsFilter);

    /**
     * The static NO-LOGGING header is attached to every request built by this method, and also by
     * getEvents, getMenus and getSystemSettings. It only has an effect where something reading the
     * request checks for it.
     */
    @Headers("NO-LOGGING: true")
    @POST("GetActiveOrdersChangesDigest")
    Call<BaseResponse<ChangedActiveOrdersDigest>> getActiveOrdersChangesDigest(
                                                                                             @Body ChangeDigest changeDigest);

    @POST("CheckEgaisIdCode")
    Call<BaseResponse<CheckEgaisIdCodeResponse>> checkEgaisIdCode(
                                                                                @Body CheckEgaisIdCodeRequest checkEgaisIdCodeRequest);

    @POST("ClockOperation")
    Call<BaseResponse<Object>> clockOperation(@Body ClockOperation clockOperation);

    @POST("AddCustomer")
    Call<BaseResponse<Object>> addCustomer(@Body Customer customer);

    @POST("AddCustomerAddress")
    Call<BaseResponse<Object>> addCustomerAddress(@Body CustomerAddress customerAddress);

    @POST("GetFilteredCustomers")
    Call<BaseResponse<ResultsWithCount<Customer>>> getFilteredCustomers(@Body FilteredRequest filteredRequest);

    @POST("GetAllDeliveryZones")
    Call<BaseResponse<List<DeliveryZone>>> getAllDeliveryZones(@Body GetDeliveryZonesRequest getDeliveryZonesRequest);

    /**
     * Active and closed orders are fetched through two separate paths that take the same
     * OrdersFilter body and return the same FilteredOrderItems shape.
     */
    @POST("GetPagedActiveOrders")
    Call<BaseResponse<FilteredOrderItems>> getPagedActiveOrders(@Body OrdersFilter ordersFilter);

    @POST("SavePaymentsenseData")
    Call<BaseResponse<Object>> savePaymentsenseData(
                                                                  @Body PaymentsenseReportCollection paymentsenseReportCollection);

    @POST("GetSalesByMenuItemsReport")
    Call<BaseResponse<SalesByMenuItemReport>> getSalesByMenuItemsReport(@Body ReportRequest request);

    @POST("SendReport")
    Call<BaseResponse<Object>> sendReport(@Body SendReportRequest reportRequest);

    @POST("SetEgaisIdCodeShiftId")
    Call<BaseResponse<CheckEgaisIdCodeResponse>> setEgaisIdCodeShiftId(
                                                                                     @Body SetEgaisIdCodeShiftIdRequest setEgaisIdCodeShiftIdRequest);

    @POST("AddTerminalToStore")
    Call<BaseResponse<String>> addTerminalToStore(@Body Terminal terminal);

    /**
     * Shares the ClockOperation path with clockOperation, but posts a UserActivityType instead of
     * a ClockOperation. The endpoint therefore receives a differently shaped body. Deprecated only
     * raises compiler warnings at call sites and does not block the call.
     */
    @Deprecated
    @POST("ClockOperation")
    Call<BaseResponse<Object>> clockOperationByActivity(@Body UserActivityType activityType);

    @POST("BeginJumioIdentityVerificationProcess")
    Call<BaseResponse<Object>> beginJumioIdentityVerification(@Body VerificationRequest verificationRequest);

    @Headers("NO-LOGGING: true")
    @POST("GetEvents")
    Call<BaseResponse<GetEventsResponse>> getEvents(@Body GetEventsFilter getEventsFilter);

    /**
     * Any object is accepted at compile time. What is actually sent depends on how the configured
     * converter handles the argument's declared and runtime types.
     */
    @POST("CreateBasicModeMenuItem")
    Call<BaseResponse<Object>> createBasicModeMenuItem(@Body Object createBasicModeMenuItem);

    @GET("GetTerminalsByStoreId")
    Call<BaseResponse<List<Terminal>>> getTerminalsByStoreId(@Query("storeId") String storeId);

    /**
     * itemId and isStop go in the query string, for example itemId=42&isStop=true, while the menu
     * id travels as the body. How a bare String body is encoded depends on the converter.
     */
    @POST("SetStopMenuItem")
    Call<BaseResponse<Object>> setStopMenuItem(@Query("itemId") String id, @Query("isStop") boolean isStop,
                                                             @Body String allDayMenuId);

    /**
     * startShift and endShift each send only a BigDecimal amount as the body. No shift or employee
     * id appears in either request.
     */
    @POST("StartShift")
    Call<BaseResponse<Object>> startShift(@Body BigDecimal balance);

    /**
     * The three header parameters supply the values of headers named CONNECT_TIMEOUT, READ_TIMEOUT
     * and WRITE_TIMEOUT; what is passed in is the header value, whatever the parameter names say.
     * Retrofit leaves out any header whose value is null. The restrictions collection forms the
     * request body.
     */
    @Headers("NO-LOGGING: true")
    @POST("GetMenus")
    Call<BaseResponse<List<MenuCacheWCFDict>>> getMenus(@Body Collection<String> restrictions,
                                                                      @Header("CONNECT_TIMEOUT") String connectTimeoutHeaderName,
                                                                      @Header("READ_TIMEOUT") String readTimeoutHeaderName,
                                                                      @Header("WRITE_TIMEOUT") String writeTimeoutHeName);

    @Headers("NO-LOGGING: true")
    @POST("GetSystemSettings")
    Call<BaseResponse<List<LookupDto>>> getSystemSettings(@Body List<String> names);

    @GET("GetCurrentCashierLastActivity")
    Call<BaseResponse<CashDrawerItem>> getCurrentCashierLastActivity();

    @POST("CashDrawerMakeLoan")
    Call<BaseResponse<Object>> cashDrawerMakeLoan(@Body CashDrawerItem cashDrawerItem);

    @POST("UpdateCustomer")
    Call<BaseResponse<Object>> updateCustomer(@Body Customer customer);

    @POST("GetPagedClosedOrders")
    Call<BaseResponse<FilteredOrderItems>> getPagedClosedOrders(@Body OrdersFilter ordersFilter);

    @POST("GetSalesByCategoryWithModifiersReport")
    Call<BaseResponse<SalesByCategoryWithModifiersReport>> getSalesByCategoryWithModifiersReport(
                                                                                                               @Body ReportRequest request);

    @GET("GetTerminal")
    Call<BaseResponse<Terminal>> getTerminal(@Query("terminalId") String terminalId);

    @POST("EndShift")
    Call<BaseResponse<Object>> endShift(@Body BigDecimal endBalance);

    @GET("getLastCashierShift")
    Call<BaseResponse<CashierShift>> getLastCashierShift();

    @POST("CashDrawerMakePickUp")
    Call<BaseResponse<Object>> cashDrawerMakePickUp(@Body CashDrawerItem cashDrawerItem);

    @POST("GetDeletedItemsReport")
    Call<BaseResponse<DeletedItemsReport>> getDeletedItemsReport(@Body ReportRequest request);

    @GET("GetReportById")
    Call<BaseResponse<XReport>> getReportById(@Query("cashDrawerItemId") String id);

    /**
     * Calls the same GetCashDrawerInfoTotal path as getCashDrawerInfo but parses the whole reply
     * as a CashDrawerInfoResponse instead of a BaseResponse wrapper. The two methods are two typed
     * views of one endpoint.
     */
    @GET("GetCashDrawerInfoTotal")
    Call<CashDrawerInfoResponse> getCashDrawerInfoTotalResponse();

    @POST("GetDeletedItemsByEmployeeReport")
    Call<BaseResponse<DeletedItemsByEmployeeReport>> getDeletedItemsByEmployeeReport(
                                                                                                   @Body ReportRequest request);

    @GET("GetAllDiscountsAndMarkups")
    Call<BaseResponse<List<Discount>>> getAllDiscountsAndMarkups(@Query("storeId") String storeId);

    @GET("GetCurrentUserClockState")
    Call<BaseResponse<UserClockState>> getCurrentUserClockState();

    @GET("GetFloorPlans")
    Call<BaseResponse<List<FloorPlan>>> getFloorPlans(@Query("storeId") String storeId);

    @GET("GetCurrentEmployee")
    Call<BaseResponse<Employee>> getCurrentEmployee();

    @GET("GetCustomerAddresses")
    Call<BaseResponse<List<CustomerAddress>>> getCustomerAddresses(@Query("customerId") String customerId);

    @GET("GetCashDrawerInfoTotal")
    Call<BaseResponse<CashDrawerInfo>> getCashDrawerInfo();

    /**
     * A POST whose only argument is a query parameter, so the address id travels in the URL, as in
     * RemoveCustomerAddress?customerAddressId=abc, and no body is declared.
     */
    @POST("RemoveCustomerAddress")
    Call<BaseResponse<Object>> removeCustomerAddress(@Query("customerAddressId") String customerAddressId);

    @GET("GetXReport")
    Call<BaseResponse<XReport>> getXReport();

    @GET("GetStoreByStoreId")
    Call<BaseResponse<Store>> getStoreByStoreId(@Query("storeId") String storeId);

    @GET("GetCurrentStore")
    Call<BaseResponse<Store>> getCurrentStore();

    /**
     * Retrofit URL-encodes query values, so card numbers containing spaces or symbols are escaped
     * before they are sent.
     */
    @GET("GetCustomerByCardNo")
    Call<BaseResponse<Customer>> getCustomerByCardNo(@Query("cardNo") String cardNo);

    @GET("GetLocalStoreDateTime")
    Call<BaseResponse<LocalStoreDateTimeInfo>> getLocalStoreDateTime();

    /**
     * The balance arrives as a BigDecimal, which keeps decimal amounts exact instead of passing
     * them through double.
     */
    @GET("CheckGiftCardBalance")
    Call<BaseResponse<BigDecimal>> checkGiftCardBalance(@Query("cardNumber") String cardNumber);

    /**
     * The payload type is a Joda DateTime, so the converter in use must be able to read that type
     * or the response fails to parse.
     */
    @GET("GetMenuUpdated")
    Call<BaseResponse<DateTime>> getMenuUpdated();

    @GET("GetDriversDetails")
    Call<BaseResponse<List<DriverDetails>>> getDriversDetails();

    @GET("GetAllEmployees")
    Call<BaseResponse<List<Employee>>> getAllEmployees();

    @GET("GetAllLanguages")
    Call<BaseResponse<List<LanguageWCFDto>>> getAllLanguages();

    @GET("GetCustomersGroups")
    Call<BaseResponse<List<CustomerGroup>>> getCustomersGroups();

    @GET("GetActualPromoCampaigns")
    Call<BaseResponse<List<PromoCampaign>>> getActualPromoCampaigns();

    @GET("GetAllGiftCardTypes")
    Call<BaseResponse<List<GiftCardType>>> getAllGiftCardTypes();

    /**
     * Unlike the report methods that POST a ReportRequest, this call and the three after it send
     * neither query parameters nor a body.
     */
    @GET("GetSalesByHoursReport")
    Call<BaseResponse<SalesByHoursReport>> getSalesByHoursReport();

    @GET("GetDriverCostsReport")
    Call<BaseResponse<DriverCostsReport>> getDriverCostsReport();

    @GET("GetSalesByEmployeeReport")
    Call<BaseResponse<SalesByEmployeeReport>> getSalesByEmployeeReport();

    @GET("GetSalesByOrderCreatorReport")
    Call<BaseResponse<SalesByOrderCreatorReport>> getSalesByOrderCreatorReport();
}
