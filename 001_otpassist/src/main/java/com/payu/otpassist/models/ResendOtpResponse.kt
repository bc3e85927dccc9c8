package com.payu.otpassist.models
