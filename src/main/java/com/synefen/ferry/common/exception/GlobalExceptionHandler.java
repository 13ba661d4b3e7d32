/*
 * Turns exceptions thrown while handling a web request into an ErrorRespResult body and an HTTP
 * status, most of them 503. Spring picks the handler whose declared exception type is the closest
 * ancestor of the thrown one, so an exception with no handler of its own falls to the
 * RuntimeException or Exception handler. Nearly every handler passes a status code and a client
 * message to packageResponse, which logs the exception, tries to read the request body and adds a
 * JSON string holding the request path. Field-validation failures first go through validException,
 * which builds one message from the field errors. Catch-all cases go through otherException.
 */
package com.synefen.ferry.common.exception;

import cn.hutool.core.bean.BeanException;
import cn.hutool.core.convert.ConvertException;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.emus.StatusCode;

import com.synefen.ferry.dtos.response.result.ErrorRespResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.SignatureException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLNonTransientConnectionException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 全局异常拦截
 *
 * <p>
 * 拦截指定的全局异常，并进行处理。对部分框架和{@link AbstractRuntimeException}异常将会进行特殊处理，
 * 应用程序只需要将这些异常抛出，就可以避免强制处理这些异常（即避免不断的{@code throws}和{@code try...catch...}）。
 * </p>
 * <p>
 * 拦截数据校验异常{@link org.springframework.validation.BindException}、
 * {@link MethodArgumentNotValidException}以及对应的处理方法。
 * </p>
 * <p>
 * 需为业务处理中的常用异常提供统一的消息处理机制，对常用的{@link AbstractRuntimeException}
 * 子类进行拦截，防止被归并为{@link java.lang.RuntimeException}统一进行处理。
 * @see AbstractRuntimeException
 * @see RemoteException
 * @see TokenException
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Shared by printMessage and otherException, so an exception that reaches otherException is
     * logged twice: once by class name only, then again with its stack trace.
     */
    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    /**
     * <pre>
     * 拦截没有找到Handler的异常处理
     * 当匹配不到Mapper对应Api时的动作。
     *
     **/
    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ErrorRespResult noFoundException(HttpServletRequest request, NoHandlerFoundException ex) {
        // Spring raises NoHandlerFoundException only when its dispatcher is set to throw when no
        // mapping matches. Otherwise unmatched paths never reach this handler.
        return packageResponse(request, ex, StatusCode.notfound, "访问的资源不存在");
    }


    /**
     * 将异常进行封装
     * @param ex 异常
     * @param statusCode 状态码
     * @param errorMessage 错误消息
     * @return 响应结果
     */
    private ErrorRespResult packageResponse(HttpServletRequest request, Exception ex, StatusCode statusCode, String errorMessage) {
        // Logging comes first so the exception is recorded even if a later step fails.
        printMessage(request, ex);
        // This runs after the controller has been called, so the body may already have been
        // consumed. saveMessage copes with that itself and never throws.
        saveMessage(request, ex);
        // The third argument is the debug JSON from printDebugMessage, so every response built
        // here carries the request path, as in {"path":"/api/order"}.
        return ErrorRespResult.fail(statusCode, errorMessage, printDebugMessage(request, ex));
    }

    /**
     * 输出异常的基本信息
     * @param ex 异常信息
     */
    private void printMessage(HttpServletRequest request, Throwable ex) {
        // getRequestURI excludes the query string. A request to /api/order?id=5 is logged as
        // /api/order.
        String path = request.getRequestURI();
        // A null exception only gets the fixed unknown-exception text, without a class name or
        // stack trace.
        if (ex == null) {
            logger.error("全局异常：path:[{}] - [未知异常]。", path);
            return;
        }
        String className = ex.getClass().getName();
        // There are three placeholders and four arguments. SLF4J treats a trailing Throwable as
        // the exception to log, so the message shows path, class and message, and the full stack
        // trace is printed after it.
        logger.error("全局异常：path:[{}] - class:[{}] - ex:[{}] ", path, className, ex.getMessage(), ex);
    }

    /**
     * 保存出错数据信息
     * @param ex 异常
     */
    private void saveMessage(HttpServletRequest request, Throwable ex) {
        // Stays empty when the body cannot be read. The text that is read is held only in this
        // local variable.
        String body = "";
        BufferedReader reader = null;
        try {
            // An IOException while reading, or an IllegalStateException when the body was already
            // read as a stream, is swallowed, so a body that cannot be read never stops the error
            // response. Lines are joined without line breaks.
            reader = request.getReader();
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            body = stringBuilder.toString();
        } catch (IOException | IllegalStateException e) {
        }
    }

    /**
     * 调试信息
     * @return 调试信息
     */
    private String printDebugMessage(HttpServletRequest request, Throwable ex) {
        String path = request.getRequestURI();
        Map<String, String> debugMsg = new HashMap<>();
        debugMsg.put("path", path);
        // The map holds a single entry, so the JSON always has just the "path" key, whatever the
        // exception.
        return JSONObject.toJSONString(debugMsg);
    }

    /**
     * 拦截数组处理异常。
     *
     * @param ex - {@link ArrayIndexOutOfBoundsException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(ArrayIndexOutOfBoundsException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult arrayIndexOutOfBoundsException(HttpServletRequest request, ArrayIndexOutOfBoundsException ex) {
        // The client gets a fixed message and never sees the index that was out of range. That
        // detail is only in the log.
        return packageResponse(request, ex, StatusCode.serviceError, "系统内部错误:业务所需数据对象处理错误");
    }


    /**
     * 在程序处理POST或PUT请求中，当请求的消息体的流无法解析时所进行的处理。
     *
     * @param ex - {@link HttpMessageNotReadableException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult httpMessageNotReadableException(HttpServletRequest request, HttpMessageNotReadableException ex) {
        // Raised when the body cannot be parsed into the parameter type, such as malformed JSON or
        // text where a number is expected. It is reported as a parameter error rather than a
        // service error.
        return packageResponse(request, ex, StatusCode.parameterError, "请求参数类型错误");
    }


    /**
     * 拦截WEB请求参数数据校验的异常。
     *
     * @param ex {@link BindException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult bindException(HttpServletRequest request, BindException ex) {
        // Form and query-parameter binding failures share the message building in validException
        // with MethodArgumentNotValidException.
        BindingResult bindingResult = ex.getBindingResult();
        return validException(request,  ex, bindingResult);
    }


    /**
     * 拦截{@link javax.validation.Validator}校验时对可能出现的异常处理。
     *
     * @param ex {@link javax.validation.ValidationException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(ValidationException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult validationException(HttpServletRequest request, ValidationException ex) {
        // This covers failures of the validator itself. Constraint violations are reported through
        // the more specific ConstraintViolationException handler.
        return packageResponse(request, ex, StatusCode.serviceError, "系统内部错误:数据校验器执行错误");
    }

    /**
     * 拦截类型转换的异常
     *
     * @param ex {@link ConvertException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(ConvertException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult convertException(HttpServletRequest request, ConvertException ex) {
        return packageResponse(request, ex, StatusCode.serviceError, "系统内部错误:自动数据转换错误");
    }


    /**
     * 拦截Bean处理异常
     *
     * @param ex {@link BeanException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(BeanException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult beanException(HttpServletRequest request, BeanException ex) {
        return packageResponse(request, ex, StatusCode.serviceError, "系统内部错误:业务处理资源缺失");
    }


    /**
     * 拦截IO流操作异常
     *
     * @param ex {@link IOException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(IOException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult ioException(HttpServletRequest request, IOException ex) {
        // Only IOExceptions that reach the controller layer arrive here. saveMessage's own read
        // errors are caught inside it.
        return packageResponse(request, ex, StatusCode.serviceError, "IO流操作异常");
    }


    /**
     * <pre>
     * 拦截Token校验异常
     *
     * @param ex {@link TokenException}
     * @return {@link ErrorRespResult}
     **/
    @ExceptionHandler(TokenException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @SuppressWarnings("unused")
    public ErrorRespResult tokenException(HttpServletRequest request, TokenException ex) {
        // This is one of the handlers that answers 401 instead of 503. The message matches the one
        // TokenException.exception() gives.
        return packageResponse(request, ex, StatusCode.tokenError, "错误的用户令牌");
    }


    /**
     * <pre>
     * 断言异常处理
     *
     * @param ex - 断言异常实例
     * @return {@link ErrorRespResult}
     **/
    @ExceptionHandler(AssertException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult assertException(HttpServletRequest request, AssertException ex) {
        // The exception's own message goes to the client unchanged, so whatever text the thrower
        // wrote is what the caller reads.
        return packageResponse(request, ex, StatusCode.assertError, ex.getMessage());
    }


    /**
     * <pre>
     * 任务异常处理
     *
     * @param ex - 任务异常实例
     * @return {@link ErrorRespResult}
     **/
    @ExceptionHandler(TaskException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult taskException(HttpServletRequest request, TaskException ex) {
        // As with assertions, the exception's own message reaches the client, here under the
        // general service-error code.
        return packageResponse(request, ex, StatusCode.serviceError, ex.getMessage());
    }


    /**
     * 空指针异常拦截
     *
     * @param ex {@link NullPointerException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(NullPointerException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult nullPointerException(HttpServletRequest request, NullPointerException ex) {
        // This uses the assertError code, not serviceError. The "(NP)" suffix in the fixed message
        // is the only sign the client gets that a null reference caused it.
        return packageResponse(request, ex, StatusCode.assertError, "系统内部错误:业务处理所需资源缺失（NP）");
    }


    /**
     * 字段校验异常拦截
     *
     * @param ex {@link ValidatedException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(ValidatedException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult validatedException(HttpServletRequest request, ValidatedException ex) {
        // The message comes from ValidatedException, whose factory methods turn a blank format
        // into a fixed unknown-exception text. The client therefore never receives a blank message
        // from that path.
        return packageResponse(request, ex, StatusCode.parameterError, ex.getMessage());
    }


    /**
     * 安全检查异常拦截
     * @param ex {@link IllegalAccessException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(IllegalAccessException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult illegalAccessException(HttpServletRequest request, IllegalAccessException ex) {
        // The fixed message hides which member could not be accessed. The log keeps the class and
        // stack trace.
        return packageResponse(request, ex, StatusCode.assertError, "系统内部错误:未授权业务对象访问权限");
    }


    /**
     * JSR303验证时的异常拦截
     *
     * @param ex {@link ConstraintViolationException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(javax.validation.ConstraintViolationException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult constraintViolationException(HttpServletRequest request, ConstraintViolationException ex) {
        // The individual constraint violations are not added to the message. The client sees only
        // the generic text, and the details go to the log.
        return packageResponse(request, ex, StatusCode.parameterError, "参数校验错误");
    }


    /**
     * 获取数据库连接异常
     *
     * @param ex {@link CannotGetJdbcConnectionException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(CannotGetJdbcConnectionException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult cannotGetJdbcConnectionException(HttpServletRequest request, CannotGetJdbcConnectionException ex) {
        // CannotGetJdbcConnectionException and DataIntegrityViolationException are subclasses of
        // Spring's DataAccessException. Spring prefers these narrower handlers over
        // dataAccessException, though all of them give the same code and message.
        return packageResponse(request, ex, StatusCode.serviceError, "数据库操作失败");
    }


    /**
     * 持久化存储异常拦截
     *
     * @param ex {@link SQLNonTransientConnectionException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(SQLNonTransientConnectionException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult sqlNonTransientConnectionException(HttpServletRequest request, SQLNonTransientConnectionException ex) {
        // This matches only when the JDBC exception itself reaches the controller layer. When
        // Spring wraps it in a DataAccessException, the handler below takes it instead.
        return packageResponse(request, ex, StatusCode.serviceError, "数据库操作失败");
    }


    /**
     * 数据完整性异常拦截
     *
     * @param ex {@link SQLIntegrityConstraintViolationException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(SQLIntegrityConstraintViolationException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult integrityConstraintViolationException(HttpServletRequest request, SQLIntegrityConstraintViolationException ex) {
        // Like the connection case, this applies only to an unwrapped JDBC exception. Other
        // java.sql exceptions with no handler of their own end in otherException's "java.sql"
        // branch.
        return packageResponse(request, ex, StatusCode.serviceError, "数据库操作失败");
    }


    /**
     * 数据完整性异常拦截
     *
     * @param ex {@link DataIntegrityViolationException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult dataIntegrityViolationException(HttpServletRequest request, DataIntegrityViolationException ex) {
        // When this and dataAccessException both match, the more specific type here is chosen.
        return packageResponse(request, ex, StatusCode.serviceError, "数据库操作失败");
    }


    /**
     * 数据访问异常拦截
     *
     * @param ex {@link DataAccessException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(DataAccessException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult dataAccessException(HttpServletRequest request, DataAccessException ex) {
        // This catches the remaining DataAccessException subclasses that have no handler of their
        // own.
        return packageResponse(request, ex, StatusCode.serviceError, "数据库操作失败");
    }


    /**
     * 非法或不适当的参数值异常拦截
     *
     * @param ex java.lang.{@link IllegalArgumentException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult illegalArgumentException(HttpServletRequest request, IllegalArgumentException ex) {
        // IllegalArgumentException has subclasses such as NumberFormatException. Spring routes
        // those here too unless a closer handler is declared.
        return packageResponse(request, ex, StatusCode.parameterError, "系统内部错误:业务处理所需参数错误");
    }


    /**
     * java.security.{@link java.security.SignatureException}拦截
     *
     * @param ex java.security.{@link java.security.SignatureException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(SignatureException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult signatureException(HttpServletRequest request, SignatureException ex) {
        // This handles the checked java.security exception raised when signature verification
        // fails. It gets its own signatureError code.
        return packageResponse(request, ex, StatusCode.signatureError, "数据签名校验失败");
    }


    /**
     * 反射方法未匹配到的异常
     *
     * @param ex java.lang.{@link NoSuchMethodException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(NoSuchMethodException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ErrorRespResult noSuchMethodException(HttpServletRequest request, NoSuchMethodException ex) {
        // This answers 404 like noFoundException but with a different message, so the two cases
        // can be told apart by text.
        return packageResponse(request, ex, StatusCode.notfound, "访问的资源不存在（404）");
    }


    /**
     * Http方法（POST,PUT，GET,HEAD,OPTIONS,DELETE,TRACE）不支持异常拦截
     *
     * @param ex {@link HttpRequestMethodNotSupportedException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult httpRequestMethodNotSupportedException(HttpServletRequest request, HttpRequestMethodNotSupportedException ex) {
        // This returns the methodNotAllowed status code in the body, while the HTTP status stays
        // 503.
        return packageResponse(request, ex, StatusCode.methodNotAllowed, "错误的请求方式");
    }

    /**
     * 拦截不合法参数异常错误
     *
     * @param ex {@link MethodArgumentNotValidException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult methodArgumentNotValidException(HttpServletRequest request,MethodArgumentNotValidException ex) {
        // Request-body validation failures share validException with bindException, so both
        // produce the same message format.
        BindingResult bindingResult = ex.getBindingResult();
        return validException(request, ex, bindingResult);
    }

    /**
     * 数据校验异常消息处理
     * @param bindingResult{@link BindingResult}
     * @return {@link ErrorRespResult}
     */
    private ErrorRespResult validException(HttpServletRequest request,  Exception ex, BindingResult bindingResult) {
        // When there are no errors, the method returns at once without logging, reading the body
        // or adding the debug path.
        if (!bindingResult.hasErrors()) {
            return ErrorRespResult.fail(StatusCode.parameterError, "参数校验失败。");
        }
        // getFieldErrors leaves out object-level errors. If only those exist, the message is the
        // bare prefix "参数校验失败:".
        List<FieldError> fieldErrorList = bindingResult.getFieldErrors();
        StringBuilder info = new StringBuilder("参数校验失败:");
        //多条错误消息追加序号
        boolean hasMoreError = fieldErrorList.size() > 1;
        // Numbering is added only when there are two or more errors. Two errors, "不能为空" and a
        // "Failed to convert…" text, give "参数校验失败:1:不能为空。2:参数类型错误。", while a single error gives no
        // number.
        for (int i = 0; i < fieldErrorList.size(); i++) {
            if (hasMoreError) {
                info.append(i + 1).append(":");
            }
            // When a field error has a blank default message, its number is still written but no
            // text follows, as in "1:2:名称无效。".
            if (!StringUtils.isBlank(fieldErrorList.get(i).getDefaultMessage())) {
                // Spring's default type-mismatch text starts with this phrase. It is replaced with
                // a short Chinese message so that class names and raw values do not reach the
                // client.
                if (fieldErrorList.get(i).getDefaultMessage().startsWith("Failed to convert")) {
                    info.append("参数类型错误。");
                } else {
                    info.append(fieldErrorList.get(i).getDefaultMessage());
                    // This adds a Chinese full stop only when the message lacks one. "名称无效"
                    // becomes "名称无效。", and "名称无效。" stays as it is.
                    if(!fieldErrorList.get(i).getDefaultMessage().endsWith("。")) info.append("。");
                }
            }
        }
        // The exception is logged here, after the message is built. The empty-result branch above
        // skips this.
        return packageResponse(request, ex, StatusCode.parameterError, info.toString());
    }


    /**
     * 远程调用异常拦截
     *
     * @param ex {@link RemoteException}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(RemoteException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult remoteException(HttpServletRequest request, RemoteException ex) {
        return packageResponse(request, ex, StatusCode.remoteError, ex.getMessage());
    }


    /**
     * 对拦截到的{@link java.lang.Exception}异常进行处理
     *
     * @param exception {@link java.lang.Exception}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult exception(HttpServletRequest request, Exception exception) {
        // This is the widest handler. Checked exceptions with no closer handler, and Throwables
        // that are not RuntimeExceptions, end up here.
        return otherException(request, exception);
    }

    /**
     * 对拦截到的{@link java.lang.RuntimeException}异常进行处理
     *
     * @param exception {@link Exception}
     * @return {@link ErrorRespResult}
     */
    @ExceptionHandler(RuntimeException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    public ErrorRespResult runtimeException(HttpServletRequest request, Exception exception) {
        // Unchecked exceptions with no closer handler arrive here, because RuntimeException is
        // nearer to them than Exception. The outcome is the same as exception().
        return otherException(request, exception);
    }

    /**
     * 其它未知异常信息处理
     *
     * @param exception 异常
     * @return ErrorRespResult
     */
    private ErrorRespResult otherException(HttpServletRequest request, Exception exception) {
        // A null exception gives the unknown code without logging or the debug path.
        if (exception == null) return ErrorRespResult.fail(StatusCode.unknown, "未知错误（错误信息缺失）。");
        logger.error("未知错误：[{}]", exception.getClass().getName());
        String clazz = exception.getClass().getName();
        // The match is on the class name. Any class under java.sql, for example
        // java.sql.SQLTimeoutException, gets serviceError and a database message, while the JDBC
        // types handled above never get this far.
        if (clazz.startsWith("java.sql")) return packageResponse(request, exception, StatusCode.serviceError, "数据库操作异常");
        // Everything else is reported as unknown. The class name and stack trace go to the log,
        // and the client sees only the generic text and the path.
        return packageResponse(request, exception, StatusCode.unknown, "未知错误");
    }
}
