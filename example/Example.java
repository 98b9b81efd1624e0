/*
 * Runs a small demo from start to finish. It builds a Spring context with a fixed service name and
 * profile, sends three orders through OrderHelper, and checks that a request id set in the main
 * thread is seen by a worker thread. The annotation on OrderHelper names PriceBuilder,
 * QuantityValidator and ConfirmHandler. main checks that the valid orders end up in
 * ConfirmHandler's list and that a zero quantity is refused with status 400. Any failed
 * expectation ends the run through check with an IllegalStateException.
 */
package example;

import ch.qos.logback.classic.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.zj2.lite.common.context.ThreadContext;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.helper.BizComponent;
import org.zj2.lite.helper.BizReference;
import org.zj2.lite.helper.CommonBizHelper;
import org.zj2.lite.helper.handler.BizContextBuilder;
import org.zj2.lite.helper.handler.BizValidator;
import org.zj2.lite.helper.handler.BizVoidHandler;
import org.zj2.lite.spring.SpringUtil;
import org.zj2.lite.util.RBuilder;
import org.zj2.lite.util.ServiceInfo;
import org.zj2.lite.util.thread.AsyncContextCommand;
import org.zj2.lite.util.thread.FastThreadFactory;

/**
 * 示例: 一个下单业务链 (上下文构建 - 校验 - 处理), 以及一个带线程上下文的异步任务
 */
public class Example {
    /**
     * 随异步任务传递的请求号
     */
    static final ThreadContext<AtomicReference<String>> REQUEST_ID = new ThreadContext<>(AtomicReference::new, true);

    public record Order(String customer, int quantity) {
    }

    public record PricedOrder(Order order, int price) {
    }

    @BizComponent
    public static class PriceBuilder implements BizContextBuilder<Object, Order, PricedOrder> {
        @Override
        public PricedOrder build(Object parentContext, Order order) {
            // Unit price is fixed at 25, so alice's 2 items give 50 and bob's 3 give 75.
            return new PricedOrder(order, order.quantity() * 25);
        }
    }

    @BizComponent
    public static class QuantityValidator implements BizValidator<PricedOrder> {
        @Override
        public void valid(PricedOrder context, RBuilder builder) {
            // Zero and negative quantities both fail, so carol's order of 0 in main is refused
            // here.
            if (context.order().quantity() <= 0) {
                builder.fail("quantity of {} must be positive, was {}", context.order().customer(), context.order().quantity());
            }
        }
    }

    @BizComponent
    public static class ConfirmHandler implements BizVoidHandler<PricedOrder> {
        /**
         * Customers are appended in the order their orders are handled; main reads this list
         * through the bean to see which orders got past validation.
         */
        final List<String> confirmed = new ArrayList<>();

        @Override
        public void handle(PricedOrder context) {
            confirmed.add(context.order().customer());
            System.out.println("confirmed " + context.order().customer() + ": " + context.order().quantity() + " x 25 = " + context.price());
        }
    }

    @BizReference(contextBuilder = PriceBuilder.class, value = {QuantityValidator.class, ConfirmHandler.class})
    public static class OrderHelper extends CommonBizHelper<Order> {
    }

    public static void main(String[] args) throws InterruptedException {
        ServiceInfo.logLevel(Level.WARN);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst gives these values priority over every other property source, so the name
            // and profile hold whatever the environment says.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example",
                    Map.of("spring.application.name", "order-service", "spring.profiles.active", "dev")));
            // SpringUtil must be a bean so that Spring hands it the context through
            // setApplicationContext.
            context.register(SpringUtil.class, ServiceInfo.class);
            context.scan(Example.class.getPackageName());
            // refresh must follow register and scan, and beans can only be looked up after it.
            context.refresh();
            System.out.println("service " + ServiceInfo.serviceName() + ", profile " + ServiceInfo.profile()
                    + ", debug mode " + ServiceInfo.isDebugMode());
            check("order-service".equals(ServiceInfo.serviceName()) && ServiceInfo.isDebugMode(), "service info");

            OrderHelper helper = context.getBean(OrderHelper.class);
            // && stops early: if alice's order returns false, bob's is never handled and the check
            // fails.
            check(helper.handle(new Order("alice", 2)) && helper.handle(new Order("bob", 3)), "orders handled");
            check(context.getBean(ConfirmHandler.class).confirmed.equals(List.of("alice", "bob")), "orders confirmed");
            try {
                // Expected to throw; if it returns, the next line turns that into a failure.
                helper.handle(new Order("carol", 0));
                check(false, "carol's order refused");
            } catch (ServiceError e) {
                System.out.println("refused: status " + e.getStatus() + ", " + e.getMessage());
                check(e.getStatus() == 400, "status 400");
            }

            // REQUEST_ID is created with transmit set, so its holder lives in this thread's
            // transmitted contexts; the first get() creates the AtomicReference.
            REQUEST_ID.get().set("req-42");
            AtomicReference<String> seen = new AtomicReference<>();
            Thread thread = FastThreadFactory.INSTANCE.newThread(new AsyncContextCommand(() -> {
                seen.set(REQUEST_ID.get().get());
                System.out.println(Thread.currentThread().getName() + " sees request id " + seen.get());
            }));
            thread.start();
            // join must come before the check, because it makes the worker's write to seen visible
            // to this thread.
            thread.join();
            check("req-42".equals(seen.get()), "request id transmitted");
        }
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("not as expected: " + what);
        }
    }
}
