/*
 * Forwards each order operation to the remote server through the modules of one PosSession (order,
 * terminal, kitchen, core and print). Most public methods hand a Call builder to
 * ApiCallback.observe or observeForTerminal and map the BaseResponse to its value, so the Single
 * emits what the server returned. Private builders with the session field build the Call for
 * observe; static builders receive their session from observeForTerminal. A few operations are
 * answered locally with empty lists, the ignore token or an error. Status changes run in a fixed
 * order: permission check, optional fiscal receipt print and save, then the status request.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.PrintManager;
import com.ixtavex.ypos.terminal.core.TerminalDataManager;
import com.ixtavex.ypos.terminal.core.api.OrderApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.AddToTakeOutRequest;
import com.ixtavex.ypos.terminal.core.models.CalculateTendersFeesRequest;
import com.ixtavex.ypos.terminal.core.models.CancelPayment;
import com.ixtavex.ypos.terminal.core.models.ChangeWantPayByRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.GetDiscountsRequests;
import com.ixtavex.ypos.terminal.core.models.GiftCardOrderItem;
import com.ixtavex.ypos.terminal.core.models.MoveOrderItemsToAnotherOrderRequest;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderInfo;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChange;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PriceOverrideRequest;
import com.ixtavex.ypos.terminal.core.models.PromoCodeRequest;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.TenderFee;
import com.ixtavex.ypos.terminal.core.models.UpdateCourseInItemsRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateManyTaxExemptRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateOrderNoteRequest;
import com.ixtavex.ypos.terminal.core.models.UpdatePartySizeRequest;
import com.ixtavex.ypos.terminal.core.models.sup.ClearLocalOrdersResult;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * OrderService implementation which relies on remote server.
 */
public class OrderRemoteService implements OrderService {


    /**
     * Source of every module used here and the only state the service keeps; it is final and set
     * once in the constructor, so every call from this instance goes through the same session.
     */
    private final PosSession session;

    /**
     * Only stores the session; no request is made here, and init and release add nothing.
     */
    public OrderRemoteService(PosSession session) {
        this.session = session;
    }



    @Override
    public void init() {
        //Nothing to initialize
    }

    @Override
    public void release() {
        //Nothing to release
    }

    /**
     * Saves order to remote server.
     */
    @Override
    public Single<Order> saveOrder(final Order order) {
        // The emitted order is the one produced by loadOrderWithDetails, passed through
        // mergeTableOrder. The lambda parameter shadows the outer order, so the table merge works
        // on the loaded copy, not on the argument.
        return session.getOrderModule().loadOrderWithDetails(order)
                .flatMap(new rx.functions.Func1<Order, Single<? extends Order>>() {
                    @Override
                    public Single<? extends Order> call(Order order) {
                        return mergeTableOrder(order);
                    }
                });
    }

    /**
     * Raw Single because the two branches emit from different sources; callers get an Order either
     * way.
     */
    private Single mergeTableOrder(final Order order) {
        // without an assigned table the order is returned as is
        if (order.table == null || order.table.tableId == null) {
            return Single.just(order);
        } else {
            // Fetches the floor tables, does the merge on the computation scheduler and then hops
            // back to the Android main thread. Operators after this one, including subscribers of
            // saveOrder, therefore run on the main thread for table orders. Orders without a table
            // keep whatever thread emitted them.
            return session.getKitchenModule().floorTables()
                    .observeOn(Schedulers.computation())
                    .map(new rx.functions.Func1<List, Order>() {
                        @Override
                        public Order call(List receipts) {
                            return mergeOrderWithReceipts(order, receipts);
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        }
    }

    private static Order mergeOrderWithReceipts(Order order, List receipts) {
        // TerminalDataManager.assignTable takes the order and the floor-table list and returns the
        // order that saveOrder emits.
        return TerminalDataManager.assignTable(order, receipts);
    }

    /**
     * Expects response.value to be a list whose first element is the updated item. An empty list
     * throws IndexOutOfBoundsException inside map, which RxJava turns into an error of the
     * returned Single. Extra elements are ignored.
     */
    private static OrderItem firstOrderItemValue(BaseResponse response) {
        return (OrderItem) (((List) response.value).get(0));
    }

    private Call buildItemCall(OrderItem item) {
        return session.getOrderModule().updateOrderItems(item);
    }

    @Override
    public Single<OrderItem> updateOrderItem(final OrderItem item, final Order order, boolean useOneCall) {
        // useOneCall chooses between two endpoints. With true, the request goes through
        // updateOrderItems and the response is read as a list; only the first element is emitted.
        // With false, it goes through updateOrderItem and the value itself is cast to OrderItem.
        if (useOneCall) {
            return ApiCallback.observe(new ApiCallback.ApiCall<OrderItem>() {
                @Override
                public Call call() {
                    return buildItemCall(item);
                }
            }).map(new rx.functions.Func1<BaseResponse, OrderItem>() {
                @Override
                public OrderItem call(BaseResponse response) {
                    return firstOrderItemValue(response);
                }
            });
        } else {
            return ApiCallback.observe(new ApiCallback.ApiCall<OrderItem>() {
                @Override
                public Call call() {
                    return buildUpdateItemCall(item);
                }
            }).map(new rx.functions.Func1<BaseResponse, OrderItem>() {
                @Override
                public OrderItem call(BaseResponse response) {
                    return orderItemValue(response);
                }
            });
        }
    }

    private static OrderItem orderItemValue(BaseResponse response) {
        // A value of another type fails the cast with ClassCastException, delivered as an error of
        // the Single.
        return (OrderItem) (response.value);
    }

    private Call buildUpdateItemCall(OrderItem item) {
        return session.getOrderModule().updateOrderItem(item);
    }

    /**
     * Sends the order id, the order type converted by toWcfEnum and the store id, with the order
     * id also in the execution context. A null orderType or store throws NullPointerException when
     * the Call is built.
     */
    private Call buildCreateOrderCall(String orderId, OrderType orderType, Store store) {
        return session.getOrderModule().getService().addOrder(
                orderId,
                orderType.toWcfEnum(),
                store.id,
                ExecutionContext.orderId(orderId)
        );
    }

    @Override
    public Single<Order> createOrder(final String orderId, final OrderType orderType, final Store store, SaleMode saleMode) {
        // Emits the Order the server returns in response.value, not an object built on the
        // terminal.
        return ApiCallback.<Order>observe(new ApiCallback.ApiCall<Order>() {
            @Override
            public Call call() {
                return buildCreateOrderCall(orderId, orderType, store);
            }
        }).map(new rx.functions.Func1<BaseResponse, Order>() {
            @Override
            public Order call(BaseResponse response) {
                return orderValue(response);
            }
        });
    }

    private static Order orderValue(BaseResponse response) {
        return (Order) (response.value);
    }

    /**
     * Sends only the order id and its notes field; the execution context is keyed by the same
     * order id.
     */
    private Call buildOrderNoteCall(Order order) {
        return session.getOrderModule().getService().updateOrderNotes(
                order.orderId,
                order.notes,
                ExecutionContext.orderId(order.orderId)
        );
    }

    @Override
    public Single<Object> closeOrder(final Order order) {
        // Emits whatever value the server returns for the notes update built by
        // buildOrderNoteCall; the response is not checked here.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildOrderNoteCall(order);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return objectValue(response);
            }
        });
    }

    private static Object objectValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> linkOrder(final String linkingOrderId, final String targetOrderId) {
        // The request is built once, before observe, so every invocation of call() sends the same
        // UpdateOrderNoteRequest object holding both ids.
        final UpdateOrderNoteRequest request = new UpdateOrderNoteRequest(linkingOrderId, targetOrderId);
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildUpdateNoteCall(request, targetOrderId);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return noteValue(response);
            }
        });
    }

    private Call buildUpdateNoteCall(UpdateOrderNoteRequest request, String targetOrderId) {
        // The execution context is keyed by the target order, not by the linking one.
        return session.getOrderModule().getService().updateOrderHiddenNote(
                request,
                ExecutionContext.orderId(targetOrderId)
        );
    }

    private static Object noteValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> setCustomer(final Order order, final Customer customer) {
        // Emits the server's response value unchanged.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildSetCustomerCall(order, customer);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return customerValue(response);
            }
        });
    }

    private Call buildSetCustomerCall(Order order, Customer customer) {
        // A fresh empty Object is sent as the third argument, and only customer.customerId leaves
        // the terminal. A null customer throws NullPointerException when the Call is built.
        return session.getOrderModule().getService().updateOrderCustomer(
                order.orderId,
                customer.customerId,
                new Object(),
                ExecutionContext.orderId(order.orderId)
        );
    }

    private static Object customerValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> assignTable(final Order order, final FloorTable table) {
        // Emits the response value from the dine-in table update.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildSetTableCall(order, table);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return tableValue(response);
            }
        });
    }

    private Call buildSetTableCall(Order order, FloorTable table) {
        // Goes through the order module's updateDineInTable helper with only the two ids, unlike
        // most builders here, which call getService directly with an execution context.
        return session.getOrderModule().updateDineInTable(
                order.orderId,
                table.tableId
        );
    }

    private static Object tableValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> addOrderItem(final OrderItem item, Order order, int seat) {
        // Emits the server's response value for the added item.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildSeatItemCall(item);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return seatValue(response);
            }
        });
    }

    private Call buildSeatItemCall(OrderItem item) {
        // The execution context comes from item.orderId, so the item must already carry the id of
        // its order.
        return session.getOrderModule().getService().addOrderItem(
                item,
                ExecutionContext.orderId(item.orderId)
        );
    }

    private static Object seatValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> removeOrderItem(final OrderItem item, final Order order, int seat) {
        // Emits the server's response value for the removal.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildDeleteItemCall(item);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return deleteValue(response);
            }
        });
    }

    private Call buildDeleteItemCall(OrderItem item) {
        // Sends the whole item; as with adding, item.orderId supplies the execution context.
        return session.getOrderModule().getService().removeProductFromOrder(
                item,
                ExecutionContext.orderId(item.orderId)
        );
    }

    private static Object deleteValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> setItemAmount(final OrderItem item, final BigDecimal amount) {
        // Emits the response value of the price override.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildPriceOverrideCall(item, amount);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return priceOverrideValue(response);
            }
        });
    }

    private Call buildPriceOverrideCall(OrderItem item, BigDecimal amount) {
        // Item and new amount travel together in one PriceOverrideRequest; the context again comes
        // from item.orderId.
        return session.getOrderModule().getService().overridePrice(
                new PriceOverrideRequest(item, amount),
                ExecutionContext.orderId(item.orderId)
        );
    }

    private static Object priceOverrideValue(BaseResponse response) {
        return response.value;
    }

    @Override
    public Single<Object> cancelOrder(final String orderId) {
        // Also used by voidOrder, so both operations send the same request.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildCancelCall(orderId);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return cancelValue(response);
            }
        });
    }

    private Call buildCancelCall(String orderId) {
        // The body is an empty Object; the order to cancel is identified only through the
        // execution context.
        return session.getOrderModule().getService().cancelOrder(
                new Object(),
                ExecutionContext.orderId(orderId)
        );
    }

    private static Object cancelValue(BaseResponse response) {
        return response.value;
    }

    
    @Override
    public Single<Object> changeOrderStatus(final String errorHook, final Order order, final OrderStatus status) {
        // Starts from the ignore token so that both steps run inside the chain. The first step may
        // throw or run the fiscal receipt flow; the second sends the status update. The second
        // flatMap runs only after the first emits, so a failure in the receipt step ends the chain
        // before any status request. Example: a save error other than FISCAL_DATA_ALREADY_SAVED is
        // re-emitted by recoverFiscalSave and the status stays unchanged on the server. The raw
        // Func1 casts let the raw Single types pass through flatMap.
        return Single.just(Utilities.ignoreToken)
                .flatMap((rx.functions.Func1) new rx.functions.Func1<Object, Single>() {
                    @Override
                    public Single call(Object value) {
                        return closeOrderWithReceipt(status, order, value);
                    }
                })
                .flatMap((rx.functions.Func1) new rx.functions.Func1<Object, Object>() {
                    @Override
                    public Object call(Object value) {
                        return buildStatusCallWithArgs(errorHook, order, status, value);
                    }
                });
    }

    /**
     * When closing a paid, not refunded order and a fiscal printer is present,
     * prints the receipt of a mobile payment and saves its fiscal data.
     */
    private Single closeOrderWithReceipt(OrderStatus status, Order order, Object value) {
        // closing is rejected when the user is not allowed to close orders
        if (status == OrderStatus.CLOSED && AppSettings.isForbidToCloseOrders()) {
            // Thrown inside the flatMap function, so RxJava delivers it as an error of
            // changeOrderStatus instead of throwing to the caller.
            throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_CLOSE_ORDER);
        }

        // All four conditions must hold: a fiscal printer is registered, the target is CLOSED, and
        // the order is paid or refunded but not refunded, which leaves paid only. Example: closing
        // a refunded order on a fiscal terminal skips straight to Single.just(value).
        if (HardwareRegister.hasFiscalPrinter() && status == OrderStatus.CLOSED
                && order.isPaidOrRefunded() && !order.isRefunded()) {
            // load receipts to find payment type
            return session.getTerminalModule().getOrdersByNumber(order.orderId)
                    // print receipt and process fiscal data
                    .flatMap((rx.functions.Func1) new rx.functions.Func1<List, Single>() {
                        @Override
                        public Single call(List receipts) {
                            // The receipts list comes from getOrdersByNumber with the order id.
                            return printMobileReceipt(order, receipts);
                        }
                    });
        }
        return Single.just(value);
    }

    private Single printMobileReceipt(final Order order, List receipts) {
        // only for mobile payments
        RestaurantOrderReceipt receipt = (RestaurantOrderReceipt) receipts.get(0);
        // Non-mobile payments skip printing and emit the ignore token, which the status step
        // ignores.
        if (!(receipt.paymentType == PaidByStatus.MOBILE))
            return Single.just(Utilities.ignoreToken);

        // The first print passes false and no response; the reprint in recoverFiscalSave passes
        // true and a response carrying the fiscal data.
        return session.getPrintModule()
                // print the receipt
                .printReceipt(order, PrintManager.PrintOptions.forPayment(false, new Ref<List<RestaurantOrderReceipt.ReceiptTender>>(null), null, null, null))
                // handle receipt print errors
                .onErrorReturn(Utilities.logErrorHandler)
                // save the fiscal data
                .flatMap((rx.functions.Func1) new rx.functions.Func1<Object, Single>() {
                    @Override
                    public Single call(Object object) {
                        return fiscalReceiptFlow(order, object);
                    }
                });
    }

    private Single fiscalReceiptFlow(final Order order, Object object) {

        // instanceof is false for null as well, so a null print result also skips the save.
        if (!(object instanceof FiscalReceiptData))
            return Single.just(Utilities.ignoreToken);

        final FiscalReceiptData fiscalData = (FiscalReceiptData) object;

        // save fiscal data to the server
        return ((Single) ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildFiscalCall(fiscalData, order);
            }
        })).onErrorResumeNext(new rx.functions.Func1<Throwable, Single>() {
            @Override
            public Single call(Throwable error) {
                // on failure, notify the user and print again with the fiscal data attached
                return recoverFiscalSave(fiscalData, order, error);
            }
        });
    }

    private Call buildFiscalCall(FiscalReceiptData fiscalData, Order order) {
        // The order id is sent both as a plain argument and in the execution context.
        return session.getOrderModule().getService().saveFiscalData(fiscalData, order.orderId, ExecutionContext.orderId(order.orderId));
    }

    /**
     * Builds the recovery stream: notify the user, reprint with the fiscal data, then fail or
     * succeed depending on the error type.
     */
    private Single recoverFiscalSave(final FiscalReceiptData fiscalData, final Order order, final Throwable error) {
        // report the error to the user
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                ErrorHandler.showErrorMessage(error, false);
            }
        });

        // A response is built on the terminal only to carry the fiscal data into the reprint
        // options; no server call produces it.
        final BaseResponse<RequestTransaction.TransactionPaymentInfo> response = new BaseResponse<>();
        response.value = new RequestTransaction.TransactionPaymentInfo();
        response.value.fiscalData = fiscalData;

        // print the receipt again, passing the fiscal data along
        Single<Object> stream = session.getPrintModule()
                .printReceipt(order, PrintManager.PrintOptions.forPayment(true, new Ref<List<RestaurantOrderReceipt.ReceiptTender>>(null), response, null, null))
                // handle receipt print errors
                .onErrorReturn(Utilities.logErrorHandler);

        // propagate the error back to the caller unless the fiscal data was already saved
        PosFail fail = PosFail.fromThrowable(error);
        // Only FISCAL_DATA_ALREADY_SAVED counts as success, so the chain emits the reprint result
        // and the close goes on. Any other type appends a flatMap that re-emits the original error
        // after the reprint finishes, so the receipt is printed either way.
        if (fail.type != PosFailType.FISCAL_DATA_ALREADY_SAVED) {
            stream = stream.flatMap((rx.functions.Func1) new rx.functions.Func1<Object, Single>() {
                @Override
                public Single call(Object object) {
                    return Single.error(error);
                }
            });
        }
        return stream;
    }

    /**
     * Returns Object only to fit the raw Func1; the result is the Single from ApiCallback.observe,
     * and value is not used.
     */
    private Object buildStatusCallWithArgs(String errorHook, Order order, OrderStatus status, Object value) {
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildStatusCall(errorHook, order, status);
            }
        });
    }

    private Call buildStatusCall(String error, Order order, OrderStatus status) {
        // A null errorHook is sent as an empty string. Unlike the other builders, the context here
        // is built with new ExecutionContext(order.orderId).toWcfJson() instead of the static
        // orderId helper.
        return session.getOrderModule().getService().updateOrderStatusByOrderId(
                error == null ? "" : error,
                order.orderId,
                status.toWcfEnum(),
                new ExecutionContext(order.orderId).toWcfJson()
        );
    }

    
    private Call buildItemCallForItem(OrderItem item) {
        // Builds its Call with the order module's deleteOrderItem for the given item.
        return session.getOrderModule().deleteOrderItem(item);
    }

    @Override
    public Single<Object> updateItemFlag(final OrderItem item, final boolean isTrue, Order order) {
        // Emits the response value of the call from buildItemCallForItem.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildItemCallForItem(item);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return itemValue(response);
            }
        });
    }

    private static Object itemValue(BaseResponse response) {
        return response.value;
    }



    private static Call buildStoreCall(String orderId, Store store, PosSession session) {
        // Static, and it uses the session passed in by observeForTerminal, not the field; it sends
        // the order id and store.id to updateOrderStore.
        return session.getOrderModule().updateOrderStore(orderId, store.id);
    }

    @Override
    public Single<Object> getOrderForStore(final String orderId, final Store store) {
        // doOnError only runs BuildFlags.errorHandler for this order id as a side effect; the
        // error still reaches the subscriber.
        return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildStoreCall(orderId, store, session);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return storeValue(response);
            }
        }).doOnError(BuildFlags.errorHandler(orderId));
    }

    private static Object storeValue(BaseResponse response) {
        return response.value;
    }



    
    private static Call buildSeatCall(OrderItem item, boolean isOvertake, Seat seat, PosSession session) {
        // isOvertake and the target seat go to the order module's copyOrMoveItem, which builds the
        // Call.
        return session.getOrderModule().copyOrMoveItem(item, isOvertake, seat);
    }

    @Override
    public Single<Object> assignItemToSeat(final OrderItem item, final boolean isOvertake, final Seat seat) {
        // Emits the response value of the copy or move.
        return ApiCallback.<Object>observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildSeatCall(item, isOvertake, seat, session);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return seatResultValue(response);
            }
        });
    }

    private static Object seatResultValue(BaseResponse response) {
        return response.value;
    }


    
    @Override
    public Single<OrderInfo> getOrderInfo(final Order order) {
        // loadOrderInfo already returns a Single of BaseResponse, so no ApiCallback wrapper is
        // needed; only the value is cast.
        return session.getOrderModule().loadOrderInfo(order)
                .map(new rx.functions.Func1<BaseResponse, OrderInfo>() {
                    @Override
                    public OrderInfo call(BaseResponse response) {
                        return orderInfoValue(response);
                    }
                });
    }

    private static OrderInfo orderInfoValue(BaseResponse response) {
        return (OrderInfo) response.value;
    }

    
    @Override
    public Single<List<Order>> getOrders(OrdersFilter filter) {
        // Answered locally with an empty list; no server request is made. searchOrders behaves the
        // same way.
        return Single.just(new ArrayList<Order>(0));
    }

    
    @Override
    public Single<List<RestaurantOrderReceipt>> getReceipts(String orderId, String mailTo) {
        // Receipts come straight from the terminal module's getOrdersByNumber for the order id.
        return session.getTerminalModule().getOrdersByNumber(orderId);
    }

    @Override
    public Single<BaseResponse<RequestTransaction.TransactionPaymentInfo>> createTransaction(final RequestTransaction request, final String orderId) {
        // Emits the whole BaseResponse, not just its value, so callers read the payment info from
        // response.value themselves.
        return ApiCallback.observe(new ApiCallback.ApiCall<RequestTransaction.TransactionPaymentInfo>() {
            @Override
            public Call call() {
                return buildTransactionCall(request, orderId);
            }
        });
    }

    
    private Call buildTransactionCall(RequestTransaction request, String orderId) {
        return session.getOrderModule().getService().tryProcessPaymentTransaction(
                request,
                ExecutionContext.orderId(orderId)
        );
    }

    @Override
    public Single<Boolean> isOrderPaid(final String orderId) {
        // The server's IsOrderPaid answer; an empty value reads as not paid.
        return session.getTerminalModule()
                .getOrderRecordsById(orderId)
                .map(new rx.functions.Func1<BaseResponse, Boolean>() {
                    @Override
                    public Boolean call(BaseResponse value) {
                        // Any non-Boolean value also yields false, because Boolean.TRUE.equals
                        // matches only a Boolean true.
                        return Boolean.TRUE.equals(value.value);
                    }
                });
    }

    @Override
    public Single<BaseResponse<Object>> submitPayment(final RequestTransaction.TransactionPaymentInfo request, final String orderId) {
        // Like createTransaction, emits the whole BaseResponse rather than its value.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildPaymentInfoCall(request, orderId);
            }
        });
    }

    private Call buildPaymentInfoCall(RequestTransaction.TransactionPaymentInfo request, String orderId) {
        return session.getOrderModule().getService().savePaymentTransaction(
                request,
                ExecutionContext.orderId(orderId)
        );
    }

    
    
    @Override
    public Single<List<Discount>> tagOrder(final Order order, final String orderId) {
        // Emits the server's discount list cast from response.value; the raw Single cast adapts
        // the raw mapped type to Single of List of Discount.
        return (Single) ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildDiscountsCall(orderId, order, session);
            }
        }).map(new rx.functions.Func1<BaseResponse, List>() {
            @Override
            public List call(BaseResponse response) {
                return discountsValue(response);
            }
        });
    }

    private static Call buildDiscountsCall(String orderId, Order order, PosSession session) {
        // A null orderId selects the store-wide list of discounts and markups for order.storeId.
        // Otherwise the available discounts for that orderId are requested, with the context from
        // order.orderId. order must be non-null on both paths.
        if (orderId == null) {
            return session.getCoreModule().getService().getAllDiscountsAndMarkups(order.storeId);
        } else {
            return session.getOrderModule().getService().getAvailableDiscounts(
                    new GetDiscountsRequests(orderId),
                    ExecutionContext.orderId(order.orderId)
            );
        }
    }

    private static List discountsValue(BaseResponse response) {
        return (List) response.value;
    }



    @Override
    public Single<Object> addDiscount(final AddDiscountRequest request) {
        // This value is the execution-context string built from request.orderId, not the raw id;
        // every discount builder below receives it as its second argument.
        final String orderId = ExecutionContext.orderId(request.orderId);
        // Three paths, and each emits a new empty Object instead of the server value. Example:
        // isOpen false with a null discountId sends addDiscountOrMarkup, then addOpenDiscount once
        // the first succeeds.
        if (!request.isOpen) {
            if (request.discountId == null) {
                // flatMap chains the second request, so a failure of addDiscountOrMarkup means
                // addOpenDiscount is never sent.
                return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
                    @Override
                    public Call call(PosSession session) {
                        return buildAddDiscountCall(request, orderId, session);
                    }
                }).flatMap((rx.functions.Func1) new rx.functions.Func1<BaseResponse, Single>() {
                    @Override
                    public Single call(BaseResponse response) {
                        return addDiscountOnResponse(request, orderId, response);
                    }
                }).map(new rx.functions.Func1<BaseResponse, Object>() {
                    @Override
                    public Object call(BaseResponse response) {
                        return discountAddedValue(response);
                    }
                });
            } else {
                // With a discountId set, only the single addDiscountOrMarkup request is sent.
                return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
                    @Override
                    public Call call(PosSession session) {
                        return buildAddDiscountCall(request, orderId, session);
                    }
                }).map(new rx.functions.Func1<BaseResponse, Object>() {
                    @Override
                    public Object call(BaseResponse response) {
                        return discountRemovedValue(response);
                    }
                });
            }
        } else {
            // Open requests go straight to addOpenDiscount with no preceding call.
            return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
                @Override
                public Call call(PosSession session) {
                    return buildUpdateDiscountCall(request, orderId, session);
                }
            }).map(new rx.functions.Func1<BaseResponse, Object>() {
                @Override
                public Object call(BaseResponse response) {
                    return discountUpdatedValue(response);
                }
            });
        }
    }

    private static Call buildAddDiscountCall(AddDiscountRequest request, String orderId, PosSession session) {
        // Sends the request as is, with the context string as second argument.
        return session.getOrderModule().getService().addDiscountOrMarkup(request, orderId);
    }

    /**
     * The first response is not read; it only gates the follow-up request.
     */
    private static Single addDiscountOnResponse(final AddDiscountRequest request, final String orderId, BaseResponse response) {
        return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildApplyDiscountCall(request, orderId, session);
            }
        });
    }

    private static Call buildApplyDiscountCall(AddDiscountRequest request, String orderId, PosSession session) {
        // Used both as the follow-up on the no-id path and through buildUpdateDiscountCall.
        return session.getOrderModule().getService().addOpenDiscount(request, orderId);
    }

    private static Object discountAddedValue(BaseResponse response) {
        // The server response is discarded; subscribers only learn that the request chain
        // completed.
        return new Object();
    }

    private static Call buildRemoveDiscountCall(AddDiscountRequest request, String orderId, PosSession session) {
        return session.getOrderModule().getService().removeDiscounts(request, orderId);
    }

    private static Object discountRemovedValue(BaseResponse response) {
        return new Object();
    }

    private static Call buildUpdateDiscountCall(AddDiscountRequest request, String orderId, PosSession session) {
        // Sends the same addOpenDiscount request as buildApplyDiscountCall.
        return session.getOrderModule().getService().addOpenDiscount(request, orderId);
    }

    private static Object discountUpdatedValue(BaseResponse response) {
        return new Object();
    }

    @Override
    public Single<List<Order>> searchOrders(OrdersFilter filter) {
        // Answered locally with an empty list; no server request is made.
        return Single.just(new ArrayList<Order>(0));
    }


    @Override
    public Single<Object> removeOrderItems(final String orderId, final List<String> orderItemIds) {
        // Emits the response value of the bulk removal.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildListCall(orderId, orderItemIds);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return listValue(response);
            }
        });
    }

    private Call buildListCall(String orderId, List<String> orderItemIds) {
        // All ids go in one request, with the order id both as an argument and in the context.
        return session.getOrderModule().getService().removeOrderItems(
                orderId,
                orderItemIds,
                ExecutionContext.orderId(orderId)
        );
    }

    private static Object listValue(BaseResponse response) {
        return response.value;
    }

    @Override
    public Single<Object> reset() {
        // Completes immediately with the ignore token; no server state is touched.
        return Single.just(Utilities.ignoreToken);
    }

    @Override
    public void evictOrder(String orderId) {
        // nothing
    }

    
    @Override
    public Single<List<OrderStatusChange>> getOrderStatusHistory(final String orderId) {
        // Emits the history list from response.value, cast without checking its element type.
        return ApiCallback.<List<OrderStatusChange>>observe(new ApiCallback.ApiCall<List<OrderStatusChange>>() {
            @Override
            public Call call() {
                return buildStatusChangesCall(orderId);
            }
        }).map(new rx.functions.Func1<BaseResponse, List<OrderStatusChange>>() {
            @Override
            public List<OrderStatusChange> call(BaseResponse response) {
                return statusChangesValue(response);
            }
        });
    }

    private static List statusChangesValue(BaseResponse response) {
        return (List) response.value;
    }

    private Call buildStatusChangesCall(String orderId) {
        // The order id is sent both as an argument and as the execution context.
        return session.getOrderModule().getService().getOrderStatusHistory(
                orderId,
                ExecutionContext.orderId(orderId)
        );
    }

    @Override
    public Single<Object> voidOrder(Order order) {
        // Voiding on the server is its CancelOrder (OrderManager, called here in the first commit,
        // has no voidOrder).
        return cancelOrder(order.orderId);
    }

    @Override
    public Single<List<OrderItem>> getOrderItems(final String orderId) {
        // The items come from the server's getIssuedItems endpoint for the order.
        return ApiCallback.<List<OrderItem>>observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildStatusChangesCallForService(orderId, session);
            }
        }).map(new rx.functions.Func1<BaseResponse, List<OrderItem>>() {
            @Override
            public List<OrderItem> call(BaseResponse response) {
                return itemsValue(response);
            }
        });
    }

    /**
     * Static; the session comes from observeForTerminal.
     */
    private static Call buildStatusChangesCallForService(String orderId, PosSession session) {
        return session.getOrderModule().getService().getIssuedItems(
                orderId,
                ExecutionContext.orderId(orderId)
        );
    }

    private static List itemsValue(BaseResponse response) {
        return (List) response.value;
    }

    @Override
    public Single<List<TenderFee>> calculateTenderFees(final BigDecimal tenderAmount, final String tenderCode,
                                                  String creditCardType, boolean isTip, boolean isCreditCard,
                                                  List<RequestTransaction.TenderParams> newTenderList, boolean isSwiped, String orderId,
                                                  boolean isLoyalty, BigDecimal tipVal, BigDecimal invoiceTotal) {
        // The Call is built by buildTenderFeesCall from tenderAmount and tenderCode; the fee list
        // is read from response.value.
        return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildTenderFeesCall(tenderAmount, tenderCode, session);
            }
        }).map(new rx.functions.Func1<BaseResponse, List<TenderFee>>() {
            @Override
            public List<TenderFee> call(BaseResponse response) {
                return tenderFeesValue(response);
            }
        });
    }

    /**
     * The request body holds only the amount; the second parameter becomes the execution context.
     */
    private static Call buildTenderFeesCall(BigDecimal tenderAmount, String orderId, PosSession session) {
        return session.getOrderModule().getService().calculateTendersFees(
                new CalculateTendersFeesRequest(tenderAmount),
                ExecutionContext.orderId(orderId)
        );
    }

    private static List tenderFeesValue(BaseResponse response) {
        return (List) response.value;
    }

    

    @Override
    public Single<?> addToTakeOut(final AddToTakeOutRequest request) {
        // Emits the whole BaseResponse of the take-out request.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildTakeOutCall(request);
            }
        });
    }

    private Call buildTakeOutCall(AddToTakeOutRequest request) {
        // The context comes from request.orderId, so that field must be set.
        return session.getOrderModule().getService().addOrderToTakeOut(
                request,
                ExecutionContext.orderId(request.orderId)
        );
    }

    @Override
    public Single<Object> unlockOrder(final String orderId) {
        // The raw cast adapts the response Single to Single of Object; the raw BaseResponse is
        // emitted.
        return (Single) ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildCloseCall(orderId);
            }
        });
    }

    private Call buildCloseCall(String orderId) {
        // As with cancelling, the body is an empty Object and the order is identified only by the
        // context.
        return session.getOrderModule().getService().unlockOrder(
                new Object(),
                ExecutionContext.orderId(orderId)
        );
    }

    @Override
    public Single<Object> splitOrder(final String copyTo, final List<String> itemIds, final String orderId, final String moveTo) {
        // Sends one moveOrderItemsToAnotherOrder request built by buildMoveItemsCall and emits the
        // raw BaseResponse.
        return (Single) ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildMoveItemsCall(orderId, itemIds, moveTo, copyTo);
            }
        });
    }

    /**
     * The request is built from the first three parameters in order; the fourth only supplies the
     * execution context.
     */
    private Call buildMoveItemsCall(String copyTo, List<String> itemIds, String orderId, String moveFrom) {
        return session.getOrderModule()
                .getService()
                .moveOrderItemsToAnotherOrder(
                        new MoveOrderItemsToAnotherOrderRequest(copyTo, itemIds, orderId),
                        ExecutionContext.orderId(moveFrom)
                );
    }

    @Override
    public Single<Object> updateCourse(final UpdateCourseInItemsRequest request, final String orderId) {
        // Emits the raw BaseResponse of the course update.
        return (Single) ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildCourseCall(request, orderId);
            }
        });
    }

    private Call buildCourseCall(UpdateCourseInItemsRequest request, String orderId) {
        // The request is sent as is; the order id only sets the execution context.
        return session.getOrderModule().getService().updateCourseInItems(request, ExecutionContext.orderId(orderId));
    }

    @Override
    public Single<OrderItem> addGiftCard(final GiftCardOrderItem item) {
        // Emits the OrderItem the server returns for the added gift card.
        return ApiCallback.observe(new ApiCallback.ApiCall<OrderItem>() {
            @Override
            public Call call() {
                return buildGiftCardCall(item);
            }
        }).map(new rx.functions.Func1<BaseResponse, OrderItem>() {
            @Override
            public OrderItem call(BaseResponse response) {
                return giftCardItemValue(response);
            }
        });
    }

    private Call buildGiftCardCall(GiftCardOrderItem item) {
        // The context comes from item.orderId, so the gift card item must carry its order id.
        return session.getOrderModule().getService().addGiftCardToOrder(item, ExecutionContext.orderId(item.orderId));
    }

    private static OrderItem giftCardItemValue(BaseResponse response) {
        return (OrderItem) response.value;
    }

    @Override
    public Single<OrderItem> addGiftCardAmount(final GiftCardOrderItem payment, final BigDecimal amount) {
        // Emits the OrderItem the server returns after the refill.
        return ApiCallback.observe(new ApiCallback.ApiCall<OrderItem>() {
            @Override
            public Call call() {
                return buildGiftCardPaymentCall(payment, amount);
            }
        }).map(new rx.functions.Func1<BaseResponse, OrderItem>() {
            @Override
            public OrderItem call(BaseResponse response) {
                return giftCardPaymentValue(response);
            }
        });
    }

    private Call buildGiftCardPaymentCall(GiftCardOrderItem payment, BigDecimal totalAmount) {
        // Sends the gift card item and amount to refillGiftCard, with the context from
        // payment.orderId.
        return session.getOrderModule().getService().refillGiftCard(
                payment,
                totalAmount,
                ExecutionContext.orderId(payment.orderId)
        );
    }
    private static OrderItem giftCardPaymentValue(BaseResponse response) {
        return (OrderItem) response.value;
    }

    @Override
    public Single<Object> setOrderCourse(final String orderId, final int partySize) {
        // Sends the request built by buildPartySizeCall and emits its response value.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildPartySizeCall(orderId, partySize);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return partySizeValue(response);
            }
        });
    }

    private Call buildPartySizeCall(String orderId, int partySize) {
        // Wraps the order id and the int in an UpdatePartySizeRequest; the order id also keys the
        // context.
        return session.getOrderModule().getService().updatePartySize(
                new UpdatePartySizeRequest(orderId, partySize),
                ExecutionContext.orderId(orderId)
        );
    }

    private static Object partySizeValue(BaseResponse response) {
        return response.value;
    }

    @Override
    public Single<Object> changeWantPayBy(final ChangeWantPayByRequest request, final String orderId) {
        // Emits the response value of the pay-by change.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildWantPayByCall(request, orderId);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return wantPayByValue(response);
            }
        });
    }

    private Call buildWantPayByCall(ChangeWantPayByRequest request, String orderId) {
        // The request is forwarded as is; the order id only sets the context.
        return session.getOrderModule().getService().changeWantPayBy(
                request,
                ExecutionContext.orderId(orderId)
        );
    }

    private static Object wantPayByValue(BaseResponse response) {
        return response.value;
    }

    @Override
    public Single<Object> voidOrderItems(final String orderId, final List<String> itemIds, final boolean state) {
        // Sends the request built by buildTaxExemptCall and emits its response value.
        return ApiCallback.observe(new ApiCallback.ApiCall<Object>() {
            @Override
            public Call call() {
                return buildTaxExemptCall(itemIds, state, orderId);
            }
        }).map(new rx.functions.Func1<BaseResponse, Object>() {
            @Override
            public Object call(BaseResponse response) {
                return taxExemptValue(response);
            }
        });
    }

    private Call buildTaxExemptCall(List<String> itemIds, boolean state, String orderId) {
        // All item ids share one state flag in a single UpdateManyTaxExemptRequest sent to
        // setTaxExempt.
        return session.getOrderModule().getService().setTaxExempt(
                new UpdateManyTaxExemptRequest(itemIds, state),
                ExecutionContext.orderId(orderId)
        );
    }

    private static Object taxExemptValue(BaseResponse response) {
        return response.value;
    }

    @Override
    public Single<Object> finishOrder(String orderId) {
        // Returns whatever RxHelper.notSupported yields; no request is made.
        return RxHelper.notSupported();
    }

    @Override
    public Single<ClearLocalOrdersResult> clearLocalOrders() {
        // Fails with NOT_IMPLEMENTED when subscribed; nothing is cleared.
        return Single.error(new PosFailThrowable(PosFailType.NOT_IMPLEMENTED));
    }

    private static Call buildCancelPaymentCall(String orderId, PosSession session) {
        // Wraps the order id in a CancelPayment body and also uses it for the context.
        return session.getOrderModule().getService().cancelPaymentTransaction(
                new CancelPayment(orderId),
                ExecutionContext.orderId(orderId)
        );
    }

    @Override
    public Single<Object> sendToKitchen(final String orderId) {
        // Sends the request built by buildCancelPaymentCall and casts the raw BaseResponse to
        // Object.
        return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildCancelPaymentCall(orderId, session);
            }
        }).cast(Object.class);
    }

    @Override
    public Single<Object> setOrderFlag(final String orderId, final String promoCode, final boolean add) {
        // The cast to Object passes the raw BaseResponse through unchanged.
        return ApiCallback.observeForTerminal(new ApiCallback.TerminalApiCall() {
            @Override
            public Call call(PosSession session) {
                return buildPromoCodeCall(promoCode, orderId, add, session);
            }
        }).cast(Object.class);
    }

    private static Call buildPromoCodeCall(String promoCode, String orderId, boolean add, PosSession session) {
        OrderApi api = session.getOrderModule().getService();
        PromoCodeRequest request = new PromoCodeRequest(promoCode);
        String ctx = ExecutionContext.orderId(orderId);
        // Example: add true sends addPromoCode, false sends removePromoCode; both get the same
        // request and context.
        return add ? api.addPromoCode(request, ctx) : api.removePromoCode(request, ctx);
    }
}
