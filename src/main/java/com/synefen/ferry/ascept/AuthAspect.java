/*
 * Wraps every method of the classes in the controller package to log each request. It reads the
 * current servlet request from the thread-bound context, tags it with a fresh UUID stored as a
 * request attribute, and logs the URI and the appid header. It then proceeds with the call and
 * logs the JSON-serialized result under the same id. The URI is checked against a fixed pattern
 * list first, and both outcomes run the call and log it in the same way.
 */
package com.synefen.ferry.ascept;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.CommonConstant;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * controller请求切面
 * controller的请求，进入到切面这里，然后先增加一个id，这个id就可以做为请求的线程id，这样打印日志的信息可以在同一批次中更容易区分
 * 在日志中开头显示的日志信息就是在同一批次的（这个数据打印的是请求条件）
 * 执行请求后获取结果进行打印（这个数据打印的是返回值）
 */
@Component
@Aspect
public class AuthAspect {

    private static final Logger log = LoggerFactory.getLogger(AuthAspect.class);

    /**
     * 用来判断相关的url链接是否是公共的链接
     */
    private AntPathMatcher antPathMatcher = new AntPathMatcher();


    /**
     * 切面处理设定（执行指定的拦截信息：com.synefen.ferry.controller包下的所有方法）
     */
    @Around(value = "execution(* com.synefen.ferry.controller.*.*(..))")
    public Object doAround(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        //获得请求信息
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // The cast and getRequest expect a servlet request bound to the calling thread; a
        // controller method called outside an HTTP request leaves requestAttributes null here.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)requestAttributes;
        HttpServletRequest request = servletRequestAttributes.getRequest();

        //获得请求头
        String appid=request.getHeader(CommonConstant.MSG_REQUEST_HEADER_APPID);

        // A random UUID per call lets every log line of one request be found by searching for the
        // same id.
        String requestId= UUID.randomUUID().toString();
        log.info("请求id：{}，请求地址：{}，请求头部：appid={}",requestId,request.getRequestURI(),appid);

        //定义（生成）任务id
        request.setAttribute(CommonConstant.API_REQUEST_ID,requestId);

        //isMatch 当请求的uri在公共列表中查询到的话，函数将反回true，否则为false
        if (isMatch(request.getRequestURI(),getPublicUris())){
            //放过
            Object result = proceedingJoinPoint.proceed(proceedingJoinPoint.getArgs());
            // toJSONString serializes the whole return value into the log line, so large responses
            // give long lines.
            log.info("请求id：{}，请求地址：{}，返回参数：{}",requestId,request.getRequestURI(),JSONObject.toJSONString(result));
            return result;
        }

        //最后直接返回结果
        Object result = proceedingJoinPoint.proceed(proceedingJoinPoint.getArgs());
        log.info("请求id：{}，请求地址：{}，返回参数：{}",requestId,request.getRequestURI(),JSONObject.toJSONString(result));
        return result;
    }


    /**
     * 判断url是否匹配uri列表中的任一项
     */
    private boolean isMatch(String url,List<String> uris){

        // A null list matches nothing.
        if(uris==null){
            return false;
        }
        for (String uri : uris) {
            // The pattern goes first and the URI second, as AntPathMatcher.match expects;
            // "/zidingyi" has no wildcards, so it matches only that exact path.
            if (antPathMatcher.match(uri,url)){
                return true;
            }
        }

        return false;
    }

    /**
     * 公开的uri
     */
    private List<String> getPublicUris(){
        // Arrays.asList gives a fixed-size list, and it is built anew on every call.
        return Arrays.asList(
                "/zidingyi",
                "/zidingyi2"
        );
    }


}
