package com.zalrivia.start_lists
